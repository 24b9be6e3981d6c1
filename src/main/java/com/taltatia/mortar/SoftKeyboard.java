/*
 * Shows, fills and hides a focusable, invisible text-editor view so the system soft keyboard can
 * collect text for the game. The static entry points can be called from any thread, because each
 * one posts its work to the activity's UI thread, which owns the view and its editable. The nested
 * view hands the input method a connection whose editable reports every edit to the shared
 * TextInputListener. The editable reports the full text, the selection and the composing range.
 * Prepare must run before ShowKeyboard or HideKeyboard, which assert that a view was set.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
	Emulates an on-screen, full textual keyboard for capturing text input from the user.
*/
public class SoftKeyboard
{

	static final String TAG = "SoftKeyboard";

	/**
	 * Set once by Prepare; it is only checked by assertions here.
	 */
	static private IMortarGameView m_view 		= null;
	/**
	 * Created lazily by the first ShowKeyboard and reused after that, so later calls keep the same
	 * view and just re-attach it.
	 */
	private static TextEditorDummyView m_textEditor = null;

	/**
	 * Read by the connection on every edit, and briefly cleared by its SetText(text, false) so
	 * that programmatic replacements stay silent.
	 */
	private static TextInputListener m_textInputListener = null;

	public static void setTextInputListener( TextInputListener listener )
	{
		m_textInputListener = listener;
	}

	public static void Prepare( IMortarGameView view )
    {
		assert(view != null);
        m_view = view;
    }

	/**
	 * Does nothing until ShowKeyboard has created the editor; the text then also becomes the seed
	 * for the next input connection.
	 */
	public static void SetText(final String text){
		MortarGameActivity.sActivity.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					try
					{
						if ( m_textEditor != null )
						{
							m_textEditor.SetText(text);
						}
					}
					catch ( Exception e )
					{
						Log.w( TAG, "ShowKeyboard: Threw exception" );
						Log.w( TAG, String.valueOf( e.getMessage() ) );
					}
				}
			}
		);
	}

	/**
	 * The width and height arguments are used as right and bottom edges: left 10, top 20, width
	 * 310 and height 80 give a 300 by 60 view placed at margins (10, 20).
	 */
	public static void ShowKeyboard( final String text, int left, int top, int width, int height )
	{
		assert(m_view != null);

		final FrameLayout.LayoutParams params =
				new FrameLayout.LayoutParams(width-left, height-top, android.view.Gravity.TOP | android.view.Gravity.LEFT );
		params.leftMargin = left;
		params.topMargin = top;

		MortarGameActivity.sActivity.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					try
					{
						if (m_textEditor == null)
						{
							m_textEditor = new TextEditorDummyView(MortarGameActivity.sActivity);
						}
						else
						{
							// The view must be detached before addView, because adding a child
							// that already has a parent throws.
							MortarGameActivity.sActivity.mViewContainer.removeView( m_textEditor );
						}

						m_textEditor.SetText(text);
						MortarGameActivity.sActivity.mViewContainer.addView( m_textEditor, params );

						m_textEditor.ShowSoftInput();
					}
					catch ( Exception e )
					{
						Log.w( TAG, "ShowKeyboard: Threw exception" );
						Log.w( TAG, String.valueOf( e.getMessage() ) );
					}
				}
			}
		);
	}

	public static void HideKeyboard()
	{
		assert(m_view != null);

		MortarGameActivity.sActivity.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					try
					{
						if ( m_textEditor != null )
						{
							// Hiding must come before removeView, because HideSoftInput uses the
							// window token, which the view loses once it is detached.
							m_textEditor.HideSoftInput();
							MortarGameActivity.sActivity.mViewContainer.removeView( m_textEditor );
						}
					}
					catch ( Exception e )
					{
						Log.w( TAG, "HideKeyboard: Threw exception" );
						Log.w( TAG, String.valueOf( e.getMessage() ) );
					}
				}
			}
		);
	}

	public static void SetSelectedRegion( final int start, final int end )
	{
		// Like the other entry points, this is posted to the UI thread, which owns the editable.
		MortarGameActivity.sActivity.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					if ( m_textEditor != null )
					{
						m_textEditor.SetSelectedRegion(start,end);
					}
				}
			}
		);
	}

	/** An event consumer for soft-keyboard events. */
	static class TextEditorDummyView extends View
	{
		/**
		 * Gates whether the Done action hides the keyboard.
		 */
		private boolean m_hideSoftInputWhenDone = true;
		/**
		 * Seeds each new editable and sets the initial cursor, which is placed at its end.
		 */
		private String m_defaultText = "";
		private KeyListener m_keyListener;
		private TextInputConnection m_inputConnection;

		private class TextInputConnection extends android.view.inputmethod.BaseInputConnection
		{
			class MyEditable extends SpannableStringBuilder
			{
				MyEditable () { super(); }
				MyEditable (CharSequence cs) { super(cs); }

				/**
				 * SpannableStringBuilder's insert, append, delete and clear all end up in this
				 * five-argument replace, so every edit, including the input method's, notifies the
				 * listener after it is applied.
				 */
				public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend)
				{
					super.replace(start,end,tb,tbstart,tbend);
					TextChanged();
					return this;
				}
			}

			private MyEditable m_stringBuilder = new MyEditable(m_defaultText);

			public TextInputConnection()
			{
				super(TextEditorDummyView.this, true /* fullEditor */);
			}

			@Override
			public Editable getEditable()
			{
				return m_stringBuilder;
			}

			@Override
			public boolean performEditorAction (int actionCode )
			{
				// Because of short-circuiting, the native done callback runs only for the Done
				// action, and its result decides whether the keyboard hides.
				if ( m_hideSoftInputWhenDone && (actionCode == EditorInfo.IME_ACTION_DONE) && NativeGameLib.keyboardProcessDone() )
				{
					HideSoftInput();
				}

				return super.performEditorAction(actionCode);
			}

			int GetComposeStart()
			{
				return getComposingSpanStart(m_stringBuilder);
			}
			int GetComposeEnd()
			{
				return getComposingSpanEnd(m_stringBuilder);
			}
			int GetSelectStart()
			{
				return Selection.getSelectionStart(m_stringBuilder);
			}
			int GetSelectEnd()
			{
				return Selection.getSelectionEnd(m_stringBuilder);
			}

			void SetText(String text)
			{
				SetText(text,true);
			}

			/**
			 * With notify false, the static listener is nulled around clear and append; otherwise
			 * each of those calls replace, and the listener would fire twice, first with empty
			 * text and then with the new text.
			 */
			void SetText(String text, boolean notify)
			{
				TextInputListener listener = m_textInputListener;
				if ( !notify )
				{
					m_textInputListener = null;
				}

				m_stringBuilder.clear();
				m_stringBuilder.append(text);

				if ( !notify )
				{
					m_textInputListener = listener;
				}
			}

			void TextChanged()
			{
				if ( m_textInputListener != null )
				{
					String txt;
					txt = m_stringBuilder.toString();
					// The composing offsets are -1 when there is no composing span, for example
					// right after SetSelectedRegion removes it.
					m_textInputListener.onCommitText(txt, GetSelectStart(), GetSelectEnd(), GetComposeStart(), GetComposeEnd() );
				}
			}

			@Override
			public boolean commitText(CharSequence text, int newCursorPosition)
			{
				return super.commitText(text, newCursorPosition); 
			}
		}

		public TextEditorDummyView( Context context )
		{
			super( context );

			// Used only for hardware key events, with sentence capitalisation and auto-text
			// enabled.
			m_keyListener = new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, true);

			EnableSoftInput( true );
		}

		public void EnableSoftInput( boolean enable )
		{
			Log.i( TAG, "Enabling soft input" );

			setFocusable( enable );
			this.setFocusableInTouchMode( enable );
		}

		/**
		 * Updates both the stored seed text and any live editable, without notifying the listener,
		 * and then restarts input so the input method reloads text and cursor.
		 */
		public void SetText( String text )
		{
			m_defaultText = text;

			if ( m_inputConnection != null ) m_inputConnection.SetText(text,false);

			InputMethodManager methodManager = GetIMM();
			methodManager.restartInput(this);
		}

		Editable getEditableText()
		{
			return m_inputConnection == null ? null : m_inputConnection.getEditable();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Touches are not consumed, so the view never claims a touch gesture.
			return false;
		}

		@Override
		public boolean onKeyDown(final int keyCode, final KeyEvent event)
		{
			// Before the first input connection there is no editable, so keys are reported as
			// unhandled.
			Editable content = getEditableText();
			return content != null ?
					m_keyListener.onKeyDown(this, content, keyCode, event) :
					false;
		}

		@Override
		public boolean onKeyUp( final int keyCode, final KeyEvent event ) {
			Editable content = getEditableText();
			return content != null ?
					m_keyListener.onKeyUp(this, content, keyCode, event) :
					false;
		}

		public void UpdateInputMethodManager()
		{
			final InputMethodManager methodManager = GetIMM();
			Editable content = getEditableText();

			// Selection updates are sent only while the input method is serving this view.
			if ( content != null && methodManager.isActive(this) )
			{
				int selStart, selEnd, compStart, compEnd;

				selStart = Selection.getSelectionStart(content);
				selEnd = Selection.getSelectionEnd(content);
				compStart = BaseInputConnection.getComposingSpanStart(content);
				compEnd= BaseInputConnection.getComposingSpanEnd(content);

				// Issue an explicit call to InputMethodManager.updateSelection.
				// This corrects the offsets without destroying currently active composing text.
				Log.i(TAG, "updateSelection(" + selStart + ", " + selEnd + ", " + compStart + ", " + compEnd + ")");
				methodManager.updateSelection(this, selStart, selEnd, compStart, compEnd);
			}
		}

		InputMethodManager GetIMM()
		{
			return ((InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE ));
		}

		public void ShowSoftInput()
		{
			// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
			ShowSoftInput( InputMethodManager.SHOW_FORCED );
		}

		public void ShowSoftInput( int flags )
		{
			final InputMethodManager methodManager = GetIMM();

			// Tell the input method manager this view was clicked (called reflectively).
			GeneralUtilities.CallClassMethodSimple(methodManager, "viewClicked", View.class, this);

			// Selection and focus come before showSoftInput so that this view is the focused,
			// served view when the request is made.
			setSelected(true);
			requestFocus();

			// Trigger OS to popup soft-keyboard.
			methodManager.showSoftInput(this, flags);
		}

		public void HideSoftInput()
		{
			HideSoftInput( 0 );
		}

		public void HideSoftInput( int flags )
		{
			final InputMethodManager methodManager = GetIMM();
			// Flags 0 hide the keyboard even if it was forced open.
			methodManager.hideSoftInputFromWindow( getWindowToken(), flags );
		}

		public boolean IsSoftInputActive()
		{
			final InputMethodManager methodManager = GetIMM();
			return methodManager.isActive( this );
		}

		@Override
		public boolean dispatchKeyEventPreIme( KeyEvent event )
		{
			// Back reaches the view before the input method, so the game learns that input ended
			// even when the keyboard closes itself; the native result is ignored here.
			if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
			{
				NativeGameLib.keyboardProcessDone();
			}

			return super.dispatchKeyEventPreIme(event);
		}

		@Override
		public boolean onCheckIsTextEditor()
		{
			return true;
		}

		InputConnection GetLastInputConnection()
		{
			return m_inputConnection;
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs)
		{
			int cursor;

			outAttrs.initialCapsMode = 0;
			// With seed text "abc", the cursor is 3, so the selection starts and ends after the
			// last character.
			cursor = m_defaultText == null? 0 : m_defaultText.length();
			outAttrs.initialSelStart = cursor;
			outAttrs.initialSelEnd = cursor;
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
			// The keyboard shows a Done action and never switches to full-screen extract mode.
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI |
					EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION|
					EditorInfo.IME_ACTION_DONE;

			// Each call replaces the previous connection, and the new editable starts from
			// m_defaultText.
			m_inputConnection = new TextInputConnection();

			// Reset the selection. This triggers a call to InputMethodManager.updateSelection,
			// which initializes the offsets inside the editable object shared by the InputMethodManager.

			SetSelectedRegion(cursor,cursor);

			// The SetSelectedRegion call above resolves to this view's instance method, so the
			// selection is set directly on the UI thread.
			return m_inputConnection;
		}

		public void SetSelectedRegion(int start, int end)
		{
			try
			{
				Log.i("taltatia.Mortar","Keyboard: SetSelectedRegion(" +	start + ", " +	end + ")");

				// Before any connection exists, only the input method update is attempted, and
				// that skips itself when there is no editable.
				if ( GetLastInputConnection() != null )
				{
					// Get the editable string.
					Editable content = getEditableText();
					if ( content != null )
					{
						// Make sure there is no composing text.
						BaseInputConnection.removeComposingSpans( content );

						// Set the new selection region.
						Selection.setSelection(content, start, end);
					}
				}
				UpdateInputMethodManager();
			}
			catch ( Exception e )
			{
				Log.i("taltatia.Mortar","SetSelectedRegion: Threw exception");
				Log.i("taltatia.Mortar",String.valueOf(e.getMessage()));
			}
		}

	}

}
