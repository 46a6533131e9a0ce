package com.garsadex.vpn.client.service.mdm.operation;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garsadex.vpn.client.service.mdm.MdmNotifyItem;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.util.ArrayList;

public class MdmDb
{
	public static final String ACTION_NEW_NOTIFY = "com.garsadex.vpn.client.service.action.NEW_NOITFY";
	public static final String ACTION_UNREAD_UPDATE = "com.garsadex.vpn.client.service.action.UNREAD_UPDATE";

	private static final String TAG = "MdmDb";
	private static final String TAB_NOTIFICATION = "notification";
	private static final String COL_ID = "id";
	private static final String COL_DATE = "date";
	private static final String COL_MESSAGE = "message";
	private static final String COL_READ = "read";
	private static final String MDM_NOTIFY_FILE = "mdm_notify.db";

	// 缓存100条通知
	private static final int MAX_MSG_COUNT = 100;

	private static File getDbFile(Context context)
	{
		return new File(context.getFilesDir(), MDM_NOTIFY_FILE);
	}

	private static boolean ensureDBExits(Context context)
	{
		String dbFile = getDbFile(context).getPath();

		File file = new File(dbFile);

		if (file.exists())
		{
			return true;
		}

		SQLiteDatabase db = null;

		try
		{
			db = context.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);

			String sql = String.format("CREATE TABLE %s(%s INTEGER PRIMARY KEY,%s INTEGER,%s TEXT,%s INTEGER)"
			    , TAB_NOTIFICATION, COL_ID, COL_DATE, COL_MESSAGE, COL_READ);

			db.execSQL(sql);
		} catch (Exception e)
		{
			Log.error(TAG, "create mdm notify database fail", e);
			return false;
		} finally
		{
			if (db != null)
				db.close();
		}

		return true;
	}

	/**
	 * 删除ID号最小的前N条记录
	 */
	private static void deleteTopNMessages(SQLiteDatabase db, int count)
	{
		String sql = String.format("SELECT MAX(%s) FROM (SELECT * FROM %s ORDER BY %s ASC LIMIT 0,%d)", COL_ID
		    , TAB_NOTIFICATION, COL_ID, count);

		sql = String.format("DELETE FROM %s WHERE %s <= (%s)", TAB_NOTIFICATION, COL_ID, sql);

		db.execSQL(sql);
	}

	/**
	 * 获取未读的消息数量
	 */
	public static int getUnread(Context context)
	{
		if (!ensureDBExits(context))
			return 0;

		SQLiteDatabase db = null;

		try
		{
			String dbFile = getDbFile(context).getPath();

			db = context.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);

			String where = String.format("%s = 0", COL_READ);

			Cursor qs = db.query(TAB_NOTIFICATION, new String[] { COL_ID }, where, new String[] {}, null,
			    null, null);

			int count = qs.getCount();

			return count;

		} catch (Exception e)
		{
			Log.error(TAG, "query database fail", e);
		} finally
		{
			if (db != null)
				db.close();
		}

		return 0;
	}

	public static ArrayList<MdmNotifyItem> loadNotification(Context context)
	{
		if (!ensureDBExits(context))
			return null;

		SQLiteDatabase db = null;

		try
		{
			String dbFile = getDbFile(context).getPath();

			db = context.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);

			String sql = String.format("SELECT * from %s ORDER BY id DESC", TAB_NOTIFICATION);

			Cursor cs = db.rawQuery(sql, null);

			ArrayList<MdmNotifyItem> array = new ArrayList<MdmNotifyItem>();

			while (cs.moveToNext())
			{
				int id = cs.getInt(cs.getColumnIndex(COL_ID));
				String msg = cs.getString(cs.getColumnIndex(COL_MESSAGE));
				long time = cs.getLong(cs.getColumnIndex(COL_DATE));
				int read = cs.getInt(cs.getColumnIndex(COL_READ));

				array.add(new MdmNotifyItem(id, msg, time, read));
			}

			return array;
		} catch (Exception e)
		{
			Log.error(TAG, "query database fail", e);
		} finally
		{
			if (db != null)
				db.close();
		}

		return null;
	}

	public static boolean saveNotification(Context context, long time, String msg)
	{
		if (!ensureDBExits(context))
			return false;

		SQLiteDatabase db = null;
		try
		{
			String dbFile = getDbFile(context).getPath();

			db = context.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);

			String sql = String.format("SELECT COUNT(*) AS MSG_COUNT FROM %s", TAB_NOTIFICATION);

			Cursor cs = db.rawQuery(sql, null);

			if (cs.moveToNext())
			{
				int count = cs.getInt(cs.getColumnIndex("MSG_COUNT"));
				// 已达到上限，删除旧消息
				if (count >= MAX_MSG_COUNT)
				{
					deleteTopNMessages(db, count - MAX_MSG_COUNT + 1);
				}
			}

			ContentValues values = new ContentValues();
			values.put(COL_DATE, time);
			values.put(COL_MESSAGE, msg);
			values.put(COL_READ, 0);

			db.insertOrThrow(TAB_NOTIFICATION, null, values);

			sendNewNotifyAction(context);
			sendUnreadUpdateAction(context);

		} catch (Exception e)
		{
			Log.error(TAG, "open database fail", e);
			return false;
		} finally
		{
			if (db != null)
				db.close();
		}

		return true;
	}

	private static void sendNewNotifyAction(Context context)
	{
		context.sendBroadcast(new Intent(ACTION_NEW_NOTIFY));
	}

	private static void sendUnreadUpdateAction(Context context)
	{
		context.sendBroadcast(new Intent(ACTION_UNREAD_UPDATE));
	}

	/**
	 * 设置已读
	 */
	public static void setReadState(Context context, int id)
	{
		if (!ensureDBExits(context))
			return;

		SQLiteDatabase db = null;

		try
		{
			String dbFile = getDbFile(context).getPath();

			db = context.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);

			String sql = String.format("UPDATE %s SET %s = 1 WHERE %s = %d", TAB_NOTIFICATION, COL_READ
			    , COL_ID, id);

			db.execSQL(sql);

			sendUnreadUpdateAction(context);
		} catch (Exception e)
		{
			Log.error(TAG, "query database fail", e);
		} finally
		{
			if (db != null)
				db.close();
		}
	}
}
