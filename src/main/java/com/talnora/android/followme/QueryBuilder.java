package com.talnora.android.followme;

import java.util.List;

/**
 * Builds one SELECT statement from its parts. Values are never put into the text: conditions carry
 * '?' placeholders and the caller binds its own parameter list in the same order.
 */
public class QueryBuilder {
	private String select;
	private StringBuilder from = new StringBuilder();
	private StringBuilder joins = new StringBuilder();
	private String group;
	private String order;

	/**
	 * The WHERE body without the keyword. Callers may append to it directly, for example to open
	 * and close a parenthesised group.
	 */
	public StringBuilder where = new StringBuilder();

	public QueryBuilder(String selectClause) {
		select = selectClause;
	}

	/**
	 * A second table is joined to the first with a comma.
	 */
	public void addFrom(String table) {
		if (from.length() > 0) {
			from.append(", ");
		}
		from.append(table);
	}

	public void addJoin(String join) {
		joins.append(" ").append(join);
	}

	/**
	 * Adds a condition joined to the previous ones with AND.
	 */
	public void appendAnd(String condition) {
		appendCondition(" AND ", condition);
	}

	/**
	 * Adds a condition joined to the previous ones with OR.
	 */
	public void append(String condition) {
		appendCondition(" OR ", condition);
	}

	private void appendCondition(String operator, String condition) {
		if (where.length() > 0) {
			where.append(operator);
		}
		where.append(condition);
	}

	public void addGroup(String groupBy) {
		group = groupBy;
	}

	public void addOrder(String orderBy) {
		order = orderBy;
	}

	/**
	 * SELECT, then FROM (when a table was added), joins, WHERE (when not empty), GROUP BY and
	 * ORDER BY.
	 */
	public String getQuery() {
		StringBuilder sql = new StringBuilder(select);
		if (from.length() > 0) {
			sql.append(" FROM ").append(from);
		}
		sql.append(joins);
		if (where.toString().trim().length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (group != null) {
			sql.append(" GROUP BY ").append(group);
		}
		if (order != null) {
			sql.append(" ORDER BY ").append(order);
		}
		return sql.toString();
	}

	@Override
	public String toString() {
		return getQuery();
	}

	public static void addParams(List<String> list, String[] params) {
		for (String param : params) {
			list.add(param);
		}
	}

	public static void addParam(List<String> list, String value, int times) {
		for (int i = 0; i < times; i++) {
			list.add(value);
		}
	}
}
