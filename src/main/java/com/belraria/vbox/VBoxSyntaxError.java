package com.belraria.vbox;

/**
 * This exception indicates a syntax error in the command to VBox.  Most
 * producers of syntax errors do not bother to print the actual command.
 */
public class VBoxSyntaxError extends VBoxErrorResult {
    
	private static final long serialVersionUID = -4808485189425687091L;

	/**
     * Construct the exception.  
     * @param result the result from the VBox tools
     */
    public VBoxSyntaxError(String[] result) {
        // Thrown by parseErrors when any output line starts with "syntax error:", in any letter
        // case.
        super(result);
    }
}
