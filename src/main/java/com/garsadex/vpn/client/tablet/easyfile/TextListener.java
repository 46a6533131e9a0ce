/*
 * Watches an EditText that belongs to an EsBaseFileFragment. For any field other than the
 * fragment's search box, it strips each entry of EsUtil.mSpecialStr. For every field, it caps the
 * text by its byte length and writes the text back only when it changed. For the search box, it
 * shows or hides the clear button as the text fills or empties.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

/**
 *
 * @hide
 *
 *       文本框输入监听器
 */
public class TextListener implements TextWatcher {

	private EditText mEdit;
	final EsBaseFileFragment fragment;

	/**
	 * @hide
	 *
	 *       构造函数
	 */
	public TextListener( EsBaseFileFragment onFileClickListener, EditText edit ) {
		fragment = onFileClickListener;
		mEdit = edit;
	}

	/**
	 * @hide
	 *
	 *       过滤文件名中的特殊字符
	 */
	private String replaceString( String text ) {

		String strTemp = text;

		for (int j = 0; j < EsUtil.mSpecialStr.length; j++) {
			String spec = EsUtil.mSpecialStr[j];

			// After a removal the search restarts at the same index, because later characters
			// shift left. Only the single character at the match is removed, e.g. ":" turns "a:b:"
			// into "ab".
			for (int ipy = strTemp.indexOf( spec ); ipy >= 0; ipy = strTemp.indexOf( spec, ipy )) {

				if ( ipy == 0 ) {
					strTemp = strTemp.substring( ipy + 1 );
				} else {
					strTemp = strTemp.substring( 0, ipy ) + strTemp.substring( ipy + 1 );
				}
			}
		}
		return strTemp;
	}

	@Override
	public void afterTextChanged( Editable s ) {

		if ( null == s ) {
			return;
		}

		String text = s.toString();
		String strTemp = text;

		// 非搜索框,过滤文件名中的特殊字符
		if ( mEdit != fragment.mSearchKey ) {
			strTemp = replaceString( text );
		}

		// The length is counted in bytes of the platform default charset, so multibyte text
		// reaches the limit with fewer characters.
		if ( strTemp != null && strTemp.getBytes().length > 255 ) {
			strTemp = EsUtil.subString( strTemp, 254 );
		}

		// 内容发生改变
		if ( !strTemp.equals( text ) ) {
			mEdit.setText( strTemp );
			mEdit.setSelection( strTemp.length() );// 光标定位到最后
		}
	}

	@Override
	public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

	}

	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count ) {

		// 仅对搜索文本框使用
		if ( mEdit == fragment.mSearchKey ) {

			if ( s == null ) {
				return;
			}

			// Empty text hides the clear button and any other text shows it. Nothing happens if
			// the fragment has no clear button.
			if ( s.toString().equals( "" ) ) {

				if ( fragment.mSearchClean == null ) {
					return;
				}

				fragment.mSearchClean.setVisibility( View.GONE );
			} else {
				if ( fragment.mSearchClean == null ) {
					return;
				}

				fragment.mSearchClean.setVisibility( View.VISIBLE );
			}
		}
	}

}
