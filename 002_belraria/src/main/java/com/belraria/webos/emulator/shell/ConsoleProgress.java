package com.belraria.webos.emulator.shell;

import com.belraria.webos.shell.MessageConsole;
import com.belraria.webos.util.progress.BasicProgressReporter;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Console progress implementation.
 */
public class ConsoleProgress extends BasicProgressReporter
{
	private int percent;
	private int lastPercent;
	private PrintStream output;

	public ConsoleProgress(MessageConsole console) {
		OutputStream output = console.getOutputStream();
		if (output instanceof PrintStream) {
			this.output = (PrintStream)output;
		} else {
			this.output = new PrintStream(output);
		}
	}

	/**
	 * Prints a dot for every further ten percent of progress.
	 */
	@Override
	public void worked(long work) {
		super.worked(work);
		// A total of zero makes this long division throw ArithmeticException.
		percent = (int)(getWorked() * 100 / getTotal());
		if (percent > lastPercent) {
			lastPercent = percent;
			// A dot prints only when the percentage lands exactly on a multiple of ten, so a jump
			// from 5 to 15 prints none.
			if (percent % 10 == 0) {
				output.print(".");
			}
		}
	}

	@Override
	public void done() {
		super.done();
		if (lastPercent < 100) {
			// Pads the line with the remaining dots. For example, lastPercent 35 prints (110 - 35)
			// / 10 = 7.
			for (int i = 0; i < (110 - lastPercent)/10; i ++) {
				output.print(".");
			}
		}
		output.println(" done");
		output.flush();
	}

	@Override
	public void begin(String message, long total) {
		super.begin(message, total);
		output.print(message + " ");
	}
}
