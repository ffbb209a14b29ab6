package com.belraria.webos.emulator.shell;

import com.belraria.webos.shell.MessageConsole;
import com.belraria.osutil.BasicProgressReporter;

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
		// A total of zero is done from the start.
		percent = (getTotal() > 0) ? (int)(getWorked() * 100 / getTotal()) : 100;
		if (percent > lastPercent) {
			// One dot for each multiple of ten passed, so a jump from 5 to 15 prints one.
			for (int i = lastPercent / 10; i < percent / 10; i++) {
				output.print(".");
			}
			lastPercent = percent;
		}
	}

	@Override
	public void done() {
		super.done();
		if (lastPercent < 100) {
			// Pads the line with the remaining dots. For example, lastPercent 35 prints 10 - 3 = 7.
			for (int i = 0; i < 10 - lastPercent/10; i ++) {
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
