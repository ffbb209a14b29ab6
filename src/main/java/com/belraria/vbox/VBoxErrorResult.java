package com.belraria.vbox;

import java.util.ArrayList;
import java.util.List;

/**
 * Used by VBoxManage class to report errors.
 */
public class VBoxErrorResult extends VBoxException {
	private static final long serialVersionUID = -6672197799411604905L;

	/** The command's return value. */
	private int returnValue;

	/** The entire result text. */
	private List<String> resultLines = new ArrayList<String>();

	/** Derived errors. */
	private List<String> errorLines = new ArrayList<String>();

	/** Derived additional details. */
	private String details;

	/** Derived error text. */
	private String errorText;

	/**
	 * Constructor.
	 *
	 * @param resultText
	 *            text of result
	 */
	public VBoxErrorResult(final String[] resultText) {
		// resultText needs at least one element, and its first line becomes the superclass
		// message; getMessage below returns all lines instead.
		super(resultText[0]);
		this.parseResult(resultText);
	}

	/**
	 * Constructor.
	 *
	 * @param returnValue
	 *            returnValue
	 * @param resultText
	 *            text of result
	 */
	public VBoxErrorResult(final int returnValue, final String[] resultText) {
		this(resultText);
		// Set after parsing; the one-argument constructor leaves it 0.
		this.returnValue = returnValue;
	}

	/**
	 * @return the returnValue, or 0
	 */
	public int getReturnValue() {
		return this.returnValue;
	}

	/**
	 * @return the resultText
	 */
	public String[] getResultText() {
		return this.resultLines.toArray(new String[this.resultLines.size()]);
	}

	/**
	 * @return the errorText
	 */
	public String[] getErrorText() {
		return this.errorLines.toArray(new String[this.errorLines.size()]);
	}

	/**
	 * Parse resultText into errors & details.
	 *
	 * @param resultText
	 *            result text
	 */
	private void parseResult(final String[] resultText) {
		for (int i = 0; i < resultText.length; i++) {
			String l = resultText[i];

			// Lines are stored untrimmed, blanks included, so getMessage reproduces the output
			// verbatim.
			this.resultLines.add(l);

			l = l.trim();

			if (l.length() == 0) {
				continue;
			}

			// Only the prefix tests ignore case; extracted text keeps its original case.
			final String lower = l.toLowerCase();

			// "error: some error"
			//
			if (lower.startsWith("error:") || lower.startsWith("syntax error:")) {
				final int sep = l.indexOf(':');

				if (sep != -1 && l.length() > sep) {
					final String s = l.substring(sep + 1).trim();

					this.errorLines.add(s);
					// The last matching line wins, unless a later "[!] Text=" line overrides it.
					this.errorText = s;
				}
			}

			// "details: some detail"
			//
			if (lower.startsWith("details:")) {
				final int sep = l.indexOf(':');

				if (sep != -1 && l.length() > sep) {
					final String s = l.substring(sep + 1).trim();

					if (this.details == null) {
						this.details = s;
					} else {
						// Repeated details lines are joined with newlines.
						this.details += ("\n" + s);
					}
				}
			}

			// "[!] some error"
			//
			if (lower.startsWith("[!]")) {
				final String s = l.substring(3).trim();

				this.errorLines.add(s);

				// derive the error text from a "Text=..." line
				if (s.startsWith("Text")) {
					final int sep = s.indexOf('=');
					if (sep != -1 && s.length() > sep) {
						this.errorText = s.substring(sep + 1).trim();
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		final StringBuilder buf = new StringBuilder();

		if (this.resultLines.size() > 0) {
			for (final String l : this.resultLines) {
				buf.append(l);
				buf.append("\n");
			}
		}

		return buf.toString();
	}
}
