/*
 * Gives a cursor-like API over a snapshot of query results: the constructor copies each row of a
 * Cursor into Row objects holding typed Column values, after which the original cursor is no
 * longer needed. position and currentRow move together through the move methods, starting before
 * the first row at -1, and the getters read only from currentRow. The getters convert between
 * stored types, so an integer column can be read as a string, or a numeric string as an int.
 */
package com.talnora.android.followme.DataClasses;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

//Copies every row of a cursor into memory so the results can be read independently of the cursor.
public class QueryResults {

	/**
	 * Column names in cursor order; a name's index in this list is the column index every getter
	 * takes.
	 */
	List<String> columnIndex = new ArrayList<String>();
	Row[] rows;
	Row currentRow;
	/**
	 * -1 means before the first row and rows.length means past the last row; currentRow is null in
	 * both cases.
	 */
	int position = -1;
	
	/**
	 * These values match the type codes Cursor.getType returns, which Row switches on.
	 */
	final static int FIELD_TYPE_NULL = 0;
	final static int FIELD_TYPE_INTEGER = 1;
	final static int FIELD_TYPE_FLOAT = 2;
	final static int FIELD_TYPE_STRING = 3;
	final static int FIELD_TYPE_BLOB = 4;
	
	/**
	 * A null or empty cursor leaves rows null, which the other methods treat as zero rows. Rows
	 * are read with moveToNext from the cursor's current position, so the cursor should sit before
	 * its first row for every slot to be filled.
	 */
	public QueryResults(Cursor dataCursor) {
		if (dataCursor == null || dataCursor.getCount() < 1) return;
		
		this.rows = new Row[dataCursor.getCount()];
		// Names must be collected before any Row is built, because Row sizes its columns array
		// from columnIndex.
		for (int x = 0; x < dataCursor.getColumnCount(); x++) {
			String name = dataCursor.getColumnName(x);
			this.columnIndex.add(name);
		}
		int index = 0;
		while (dataCursor.moveToNext()) {
			rows[index++] = new Row(dataCursor);
		}
	}

	public boolean isEmpty() {
		return (this.rows == null || this.rows.length < 1);
	}

	public int getCount() {
		return (this.rows == null) ? 0 : rows.length;
	}

	public String[] getColumnNames() {
		return this.columnIndex.toArray(new String[this.columnIndex.size()]);
	}

	/**
	 * With three rows, successive calls move position from -1 to 0, 1 and 2 and return true; the
	 * fourth call sets position to 3, clears currentRow and returns false, so a following
	 * moveToPrevious lands on row 2.
	 */
	public boolean moveToNext() {
		boolean moved = false;
		if (this.rows != null && this.rows.length >= 1) {
			if (this.rows.length-1 <= this.position) {
				this.currentRow = null;
				this.position = this.rows.length;
			} else {
				this.position++;
				this.currentRow = this.rows[this.position];
				moved = true;
			}
		}
		return moved;
	}

	/**
	 * From position 0 or lower it parks at -1 with no current row and returns false.
	 */
	public boolean moveToPrevious() {
		boolean moved = false;
		if (this.rows != null && this.rows.length >= 1) {
			if (this.position <= 0) {
				this.currentRow = null;
				this.position = -1;
			} else {
				this.position--;
				this.currentRow = this.rows[this.position];
				moved = true;
			}
		}
		return moved;
	}

	public boolean moveToFirst() {
		boolean moved = false;
		if (this.rows != null && this.rows.length >= 1) {
			if (this.rows.length == 0) {
				this.position = -1;
				this.currentRow = null;
			} else {
				this.position = 0;
				this.currentRow = this.rows[this.position];
				moved = true;
			}
		}
		return moved;
	}

	public boolean moveToLast() {
		boolean moved = false;
		if (this.rows != null && this.rows.length >= 1) {
			if (this.rows.length == 0) {
				this.currentRow = null;
				this.position = -1;
			} else {
				this.position = this.rows.length-1;
				this.currentRow = this.rows[this.position];
				moved = true;
			}
		}
		return moved;
	}

	/**
	 * An out-of-range position returns false and leaves position and currentRow unchanged, whereas
	 * moveToNext and moveToPrevious park just outside the range.
	 */
	public boolean moveToPosition(int position) {
		boolean works = true;
		if (this.rows != null && this.rows.length >= 1) {
			if (position < this.rows.length && position >= 0) {
				this.position = position;
				this.currentRow = this.rows[this.position];
			} else {
				works = false;
			}
		} else {
			works = false;
		}
		return works;
	}

	public boolean isLast() {
		return (this.rows == null || this.position == rows.length-1);
	}

	public int getPosition() {
		return this.position;
	}

	/**
	 * Returns -1 for a name not in the result, as List.indexOf does.
	 */
	public int getColumnIndex(String name) {
		return this.columnIndex.indexOf(name);
	}

	public int getColumnCount() {
		return this.columnIndex.size();
	}

	/**
	 * Checks the type recorded at copy time, so a current row is needed.
	 */
	public boolean isNull(int columnIndex) {
		return this.currentRow.columns[columnIndex].type == FIELD_TYPE_NULL;
	}

	/**
	 * Long values are narrowed by a cast, so 70000 becomes 4464 (70000 minus 65536); strings are
	 * parsed, and any other non-null value is taken as a Double and truncated. A NULL value or no
	 * current row gives 0.
	 */
	public short getShort(int columnIndex) {
		short value = 0;
		if(currentRow != null && currentRow.columns[columnIndex] != null && currentRow.columns[columnIndex].value != null) {
			if (currentRow.columns[columnIndex].value instanceof Long) {
				long l = (Long)currentRow.columns[columnIndex].value;
				value = (short)l;
			} else if (currentRow.columns[columnIndex].value instanceof String) {
				value = Short.parseShort(((String)currentRow.columns[columnIndex].value));
			} else {
				double d = (Double)currentRow.columns[columnIndex].value;
				value = (short)d;
			}
		}
		return value;
	}

	/**
	 * Same conversion as getShort at int width: a stored 2.9 gives 2, and a NULL column also gives
	 * 0, so use isNull to tell a NULL from a real 0.
	 */
	public int getInt(int columnIndex) {
		int value = 0;
		if(currentRow != null && currentRow.columns[columnIndex] != null && currentRow.columns[columnIndex].value != null) {
			if (currentRow.columns[columnIndex].value instanceof Long) {
				long l = (Long)currentRow.columns[columnIndex].value;
				value = (int)l;
			} else if (currentRow.columns[columnIndex].value instanceof String) {
				value = Integer.parseInt(((String)currentRow.columns[columnIndex].value));
			} else {
				double d = (Double)currentRow.columns[columnIndex].value;
				value = (int)d;
			}
		}
		return value;
	}

	public long getLong(int columnIndex) {
		long value = 0;
		if(currentRow != null && currentRow.columns[columnIndex] != null && currentRow.columns[columnIndex].value != null) {
			if (currentRow.columns[columnIndex].value instanceof Long) {
				long l = (Long)currentRow.columns[columnIndex].value;
				value = l;
			} else if (currentRow.columns[columnIndex].value instanceof String) {
				value = Long.parseLong(((String)currentRow.columns[columnIndex].value));
			} else {
				double d = (Double)currentRow.columns[columnIndex].value;
				value = (long)d;
			}
		}
		return value;
	}

	/**
	 * Numbers are formatted as text, so a stored Double 1.0 gives "1.0"; NULL gives null.
	 */
	public String getString(int columnIndex) {
		String value = null;
		if(currentRow != null && currentRow.columns[columnIndex] != null && currentRow.columns[columnIndex].value != null) {
			if (currentRow.columns[columnIndex].value instanceof Long) {
				value = Long.toString(((Long)currentRow.columns[columnIndex].value));
			} else if (currentRow.columns[columnIndex].value instanceof Double) {
				value = Double.toString(((Double)currentRow.columns[columnIndex].value));
			} else {
				value = currentRow.columns[columnIndex].value.toString();
			}
		}
		return value;
	}

	public float getFloat(int columnIndex) {
		float value = 0;
		if(currentRow != null && currentRow.columns[columnIndex] != null && currentRow.columns[columnIndex].value != null) {
			if (currentRow.columns[columnIndex].value instanceof Long) {
				long l = (Long)currentRow.columns[columnIndex].value;
				value = (float)l;
			} else if (currentRow.columns[columnIndex].value instanceof String) {
				value = Float.parseFloat(((String)currentRow.columns[columnIndex].value));
			} else {
				double d = (Double)currentRow.columns[columnIndex].value;
				value = (float)d;
			}
		}
		return value;
	}

	public double getDouble(int columnIndex) {
		double value = 0;
		if(currentRow != null && currentRow.columns[columnIndex] != null && currentRow.columns[columnIndex].value != null) {
			if (currentRow.columns[columnIndex].value instanceof Long) {
				long l = (Long)currentRow.columns[columnIndex].value;
				value = (double)l;
			} else if (currentRow.columns[columnIndex].value instanceof String) {
				value = Double.parseDouble(((String)currentRow.columns[columnIndex].value));
			} else {
				value = (Double)currentRow.columns[columnIndex].value;
			}
		}
		return value;
	}

	/**
	 * Returns the stored byte array itself, or null for a NULL column or no current row.
	 */
	public byte[] getBlob(int columnIndex) {
		byte[] value = null;
		if(currentRow != null && currentRow.columns[columnIndex] != null && currentRow.columns[columnIndex].value != null) {
			value = (byte[])currentRow.columns[columnIndex].value;
		}
		return value;
	}

	/**
	 * Copies the cursor's current row column by column, keeping each value in the Java type for
	 * its SQLite type: Long for integers, Double for floats, String, byte[] or null.
	 */
	class Row {
		Column[] columns = new Column[columnIndex.size()];
		
		public Row(Cursor cursor) {
			for (int x = 0; x < columnIndex.size(); x++) {
				Column column = new Column();
				column.type = cursor.getType(x);
				switch(column.type) {
				case FIELD_TYPE_INTEGER:
					column.value = cursor.getLong(x);
					break;
				case FIELD_TYPE_FLOAT:
					column.value = cursor.getDouble(x);
					break;
				case FIELD_TYPE_STRING:
					column.value = cursor.getString(x);
					break;
				case FIELD_TYPE_BLOB:
					column.value = cursor.getBlob(x);
					break;
				case FIELD_TYPE_NULL:
					column.value = null;
				}
				columns[x] = column;
			}
		}
	}
	
	class Column {
		public int type;
		Object value;
	}
}
