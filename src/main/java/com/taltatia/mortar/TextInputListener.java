/*
 * MortarGameActivity implements this to pass every change on to NativeGameLib.keyboardTextChanged.
 */
package com.taltatia.mortar;

/**
 * Told of every change to the soft keyboard's text, with the selection and composing range.
 */
public interface TextInputListener
{
	void onCommitText( String text, int selStart, int selEnd, int composeStart, int composeEnd );
}
