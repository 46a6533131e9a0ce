/*
 * Watches the new-folder name field, removes characters listed in EsUtil.mSpecialStr and shortens
 * names over 255 bytes, writing the result back into the field.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

/* 
 * 新建文件夹对话框EditText的监听类：去除特殊字符并限制名称长度
 */
public class EsUpLoadActivity$TextListener implements TextWatcher
{
	private EditText mEdit;
	final EsUpLoadActivity activity;
	
	public EsUpLoadActivity$TextListener(EsUpLoadActivity activity, EditText editText)
	{
		this.activity = activity;
		mEdit = editText;
	}

	/**
	 * Deletes every occurrence of each listed character; after a removal the search restarts at
	 * the same index, because the next character has shifted into it. E.g. with '?' listed, "a??b"
	 * becomes "ab".
	 */
	private String replaceString(String str)
	{
		int length = EsUtil.mSpecialStr.length;
		String newstr = str;
		for (int i = 0; i < length; i++)
		{
			int index = newstr.indexOf(EsUtil.mSpecialStr[i]);
			while (index >= 0)
			{
				if (index == 0)
				{
					newstr = newstr.substring(index + 1);
				}
				else
				{
					newstr = newstr.substring(0, index)
							+ newstr.substring(index + 1);
				}

				index = newstr.indexOf(EsUtil.mSpecialStr[i], index);
			}
		}

		return newstr;
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		if(s != null)
		{
			String str = s.toString();
			str = replaceString(str);
			// Byte length uses the platform default charset, so multi-byte characters reach the
			// limit sooner; past 255 bytes the name is cut by EsUtil.subString with 254.
			if(str != null && str.getBytes().length > 255)
			{
				str = EsUtil.subString(str, 254);
			}
			
			// Writing back only on change ends the loop, since setText fires this watcher again
			// and that second pass alters nothing; the cursor is moved to the end.
			if(!str.equals(s.toString()))
			{
				mEdit.setText(str);
				mEdit.setSelection(str.length());
			}
		}		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}
}
