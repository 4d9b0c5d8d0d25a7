/*
 * Column mapping is worked out by reflection on every call: getColumns, getColumnName,
 * getColumnType and getPrimaryKey feed table creation, insert, update, delete and query.
 * toContentValues turns fields into column values, and setValue writes cursor values back into
 * fields. Entity queries build each row through the class's no-argument constructor. Operations
 * catch runtime errors, log them and return false or null instead of throwing. openDatabase must
 * run before any operation, since mSQLiteDatabase is null until then.
 */
package com.syvarix.framework.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * <数据库操作> Maps entity classes onto tables: the table is named by @TATableName, the columns are
 * the non-static fields (named by @TAColumn if present), and the key is the @TAPrimaryKey field, else
 * a field named _id or id. One instance holds one reference on the helper's database; close() gives
 * it back and the pool opens it again before handing it out.
 */
public class TASQLiteDatabase {
	private static final String TAG = "TASQLiteDatabase";

	/**
	 * Called by TADBHelper when the stored schema version is lower than the requested one.
	 */
	public interface TADBUpdateListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	/**
	 * Source of the writable database on each open.
	 */
	private final TADBHelper mDatabaseHelper;
	/**
	 * Null until openDatabase and again after close.
	 */
	private SQLiteDatabase mSQLiteDatabase;

	TASQLiteDatabase(TADBHelper helper) {
		mDatabaseHelper = helper;
	}

	synchronized void openDatabase() {
		// An instance that is already open takes no further reference.
		if (!isOpen()) {
			mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
			// Adds a reference; close gives it back through SQLiteDatabase.close, which releases
			// one reference.
			mSQLiteDatabase.acquireReference();
		}
	}

	synchronized boolean isOpen() {
		return mSQLiteDatabase != null && mSQLiteDatabase.isOpen();
	}

	public synchronized void close() {
		if (mSQLiteDatabase != null) {
			mSQLiteDatabase.close();
			// Setting the field to null makes isOpen false, so a later openDatabase opens again.
			mSQLiteDatabase = null;
		}
	}

	public boolean hasTable(Class<?> cls) {
		// Goes through the entity query, which maps TADBMasterEntity to sqlite_master; a failed
		// query (null) counts as no table.
		List<TADBMasterEntity> tables = query(TADBMasterEntity.class, false, "type = ? AND name = ?",
				new String[] { "table", getTableName(cls) }, null, null, null, null);
		return tables != null && tables.size() > 0;
	}

	public void creatTable(Class<?> cls) {
		// Example: a class Book with @TAPrimaryKey(autoIncrement = true) long id and String title
		// yields "CREATE TABLE IF NOT EXISTS Book (id INTEGER PRIMARY KEY AUTOINCREMENT, title
		// TEXT)", with columns in getDeclaredFields order.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(cls)).append(" (");
		Field key = getPrimaryKey(cls);
		String separator = "";
		for (Field field : getColumns(cls)) {
			sql.append(separator).append(getColumnName(field)).append(' ').append(getColumnType(field));
			if (field.equals(key)) {
				sql.append(" PRIMARY KEY");
				TAPrimaryKey annotation = field.getAnnotation(TAPrimaryKey.class);
				if (annotation != null && annotation.autoIncrement()) {
					sql.append(" AUTOINCREMENT");
				}
			}
			separator = ", ";
		}
		mSQLiteDatabase.execSQL(sql.append(')').toString());
	}

	/**
	 * Deletes by the key when it is set, else by every other non-null field; nothing when no field
	 * is set.
	 */
	public boolean delete(Object entity) {
		Class<?> cls = entity.getClass();
		Field key = getPrimaryKey(cls);
		Object keyValue = getKeyValue(entity, key);
		// With a key value, only the key column is matched; without one, every other column is a
		// candidate.
		ContentValues values = keyValue != null ? new ContentValues() : toContentValues(entity, key);
		if (keyValue != null)
			values.put(getColumnName(key), keyValue.toString());
		StringBuilder where = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		for (String column : values.keySet()) {
			// Null values are skipped. Example: id 0, title "x" and author null give "title = ?"
			// with ["x"].
			if (values.get(column) != null) {
				where.append(where.length() == 0 ? "" : " AND ").append(column).append(" = ?");
				args.add(values.getAsString(column));
			}
		}
		// With no usable column, it returns false without touching the database.
		return where.length() > 0 && delete(getTableName(cls), where.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * An empty where clause deletes every row.
	 */
	public boolean delete(Class<?> cls, String where) {
		return delete(getTableName(cls), where, null);
	}

	private boolean delete(String table, String where, String[] args) {
		try {
			// Returns true even when no row matched, since the deleted-row count is not checked.
			mSQLiteDatabase.delete(table, TAStringUtils.isEmpty(where) ? null : where, args);
			return true;
		} catch (RuntimeException e) {
			Log.e(TAG, "delete " + table, e);
			return false;
		}
	}

	/**
	 * A numeric key left at 0, or an auto-increment key, is supplied by the database.
	 */
	public boolean insert(Object entity) {
		Field key = getPrimaryKey(entity.getClass());
		TAPrimaryKey annotation = key == null ? null : key.getAnnotation(TAPrimaryKey.class);
		// The key is left out when its value is null or 0, or when it is marked auto-increment.
		// Example: id 0 is omitted, while id 7 is written as 7 unless autoIncrement is set. With
		// no key field, every column is written.
		boolean byDatabase = getKeyValue(entity, key) == null || annotation != null && annotation.autoIncrement();
		ContentValues values = toContentValues(entity, byDatabase ? key : null);
		try {
			// insertOrThrow turns a constraint failure into an exception, which is caught below
			// and returns false.
			return mSQLiteDatabase.insertOrThrow(getTableName(entity.getClass()), null, values) != -1;
		} catch (RuntimeException e) {
			Log.e(TAG, "insert " + entity.getClass().getName(), e);
			return false;
		}
	}

	/**
	 * Writes every field but the key. A null where clause means the row with the entity's key (all
	 * rows when the entity has none).
	 */
	public boolean update(Object entity, String where) {
		Class<?> cls = entity.getClass();
		Field key = getPrimaryKey(cls);
		String[] args = null;
		// Uses getValue rather than getKeyValue, so a key of 0 still gives "id = ?" with ["0"].
		if (TAStringUtils.isEmpty(where) && key != null) {
			where = getColumnName(key) + " = ?";
			args = new String[] { String.valueOf(getValue(entity, key)) };
		}
		try {
			// The key field is skipped in the values, so the key itself is never changed.
			mSQLiteDatabase.update(getTableName(cls), toContentValues(entity, key),
					TAStringUtils.isEmpty(where) ? null : where, args);
			// True regardless of how many rows changed.
			return true;
		} catch (RuntimeException e) {
			Log.e(TAG, "update " + cls.getName(), e);
			return false;
		}
	}

	/**
	 * Every column is read as a string (null for SQL NULL) into one map per row; returns null when
	 * the query fails.
	 */
	public ArrayList<TAHashMap<String>> query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		ArrayList<TAHashMap<String>> rows = new ArrayList<TAHashMap<String>>();
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.query(table, columns, TAStringUtils.isEmpty(selection) ? null : selection,
					selectionArgs, groupBy, having, orderBy, limit);
			while (cursor.moveToNext()) {
				TAHashMap<String> row = new TAHashMap<String>();
				// Column names are the map keys, so a repeated name in the result keeps only the
				// last column's value.
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.add(row);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "query " + table, e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rows;
	}

	/**
	 * An empty or null where clause reads every row. Null when the query fails.
	 */
	public <T> List<T> query(Class<?> cls, boolean distinct, String where, String groupBy, String having,
			String orderBy, String limit) {
		return query(cls, distinct, where, null, groupBy, having, orderBy, limit);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Class<?> cls, boolean distinct, String where, String[] args, String groupBy,
			String having, String orderBy, String limit) {
		// TADBMasterEntity reads the SQLite catalog, whatever its annotations say.
		String table = cls == TADBMasterEntity.class ? "sqlite_master" : getTableName(cls);
		List<T> list = new ArrayList<T>();
		Cursor cursor = null;
		try {
			// The class needs a no-argument constructor, which may be private; without one, the
			// exception is caught and the query returns null.
			Constructor<?> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			// Null columns selects every column.
			cursor = mSQLiteDatabase.query(distinct, table, null, TAStringUtils.isEmpty(where) ? null : where,
					args, groupBy, having, orderBy, limit);
			List<Field> columns = getColumns(cls);
			while (cursor.moveToNext()) {
				Object entity = constructor.newInstance();
				for (Field field : columns) {
					int index = cursor.getColumnIndex(getColumnName(field));
					// A column missing from the result, or NULL, leaves the field at the value the
					// constructor gave it.
					if (index >= 0 && !cursor.isNull(index)) {
						setValue(entity, field, cursor, index);
					}
				}
				list.add((T) entity);
			}
		} catch (Exception e) {
			Log.e(TAG, "query " + table, e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	private static String getTableName(Class<?> cls) {
		TATableName annotation = cls.getAnnotation(TATableName.class);
		// A missing or empty @TATableName name falls back to the simple class name.
		return annotation != null && !TAStringUtils.isEmpty(annotation.name()) ? annotation.name()
				: cls.getSimpleName();
	}

	private static List<Field> getColumns(Class<?> cls) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : cls.getDeclaredFields()) {
			// Only fields declared on the class itself count; fields of types getColumnType cannot
			// map (char, dates, other objects) are not columns. setAccessible lets private fields
			// be read and written.
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && getColumnType(field) != null) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static String getColumnName(Field field) {
		TAColumn column = field.getAnnotation(TAColumn.class);
		return column != null && !TAStringUtils.isEmpty(column.name()) ? column.name() : field.getName();
	}

	private static String getColumnType(Field field) {
		Class<?> type = field.getType();
		if (type == String.class)
			return "TEXT";
		if (type == float.class || type == Float.class || type == double.class || type == Double.class)
			return "REAL";
		// Reads as (primitive and not char) or Number or Boolean: int, long, short, byte and
		// boolean, along with wrapper Numbers, map to INTEGER. Boolean is listed because it is not
		// a Number.
		if (type.isPrimitive() && type != char.class || Number.class.isAssignableFrom(type) || type == Boolean.class)
			return "INTEGER";
		return null;
	}

	private static Field getPrimaryKey(Class<?> cls) {
		Field named = null;
		for (Field field : getColumns(cls)) {
			// An annotated field wins even if an _id or id field comes first; otherwise the first
			// field with either name is used.
			if (field.isAnnotationPresent(TAPrimaryKey.class))
				return field;
			if (named == null && ("_id".equals(field.getName()) || "id".equals(field.getName())))
				named = field;
		}
		return named;
	}

	/**
	 * Null for no key, a null key and a numeric key of 0.
	 */
	private static Object getKeyValue(Object entity, Field key) {
		Object value = key == null ? null : getValue(entity, key);
		// Example: long id 0 and Integer id null both give null, while long id 7 gives 7.
		return value instanceof Number && ((Number) value).longValue() == 0 ? null : value;
	}

	private static Object getValue(Object entity, Field field) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			// Fields come from getColumns, which has made them accessible, so this is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static ContentValues toContentValues(Object entity, Field skip) {
		ContentValues values = new ContentValues();
		for (Field field : getColumns(entity.getClass())) {
			if (field.equals(skip))
				continue;
			Object value = getValue(entity, field);
			String column = getColumnName(field);
			// Booleans are stored as 1 or 0, Float and Double as double, other Numbers through
			// longValue, and everything else as its string.
			if (value == null)
				values.putNull(column);
			else if (value instanceof Boolean)
				values.put(column, (Boolean) value ? 1 : 0);
			else if (value instanceof Double || value instanceof Float)
				values.put(column, ((Number) value).doubleValue());
			else if (value instanceof Number)
				values.put(column, ((Number) value).longValue());
			else
				values.put(column, value.toString());
		}
		return values;
	}

	private static void setValue(Object entity, Field field, Cursor cursor, int index) throws IllegalAccessException {
		Class<?> type = field.getType();
		// The reverse of toContentValues: byte is narrowed from getInt, any non-zero integer reads
		// as true, and a type not listed leaves the field untouched.
		if (type == String.class)
			field.set(entity, cursor.getString(index));
		else if (type == int.class || type == Integer.class)
			field.set(entity, cursor.getInt(index));
		else if (type == long.class || type == Long.class)
			field.set(entity, cursor.getLong(index));
		else if (type == short.class || type == Short.class)
			field.set(entity, cursor.getShort(index));
		else if (type == byte.class || type == Byte.class)
			field.set(entity, (byte) cursor.getInt(index));
		else if (type == boolean.class || type == Boolean.class)
			field.set(entity, cursor.getInt(index) != 0);
		else if (type == float.class || type == Float.class)
			field.set(entity, cursor.getFloat(index));
		else if (type == double.class || type == Double.class)
			field.set(entity, cursor.getDouble(index));
	}
}
