package com.talnora.android.followme.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Block template in the XTemplate style. Blocks are marked with <!-- BEGIN: name --> and
 * <!-- END: name --> and may nest; fields are written {NAME}. parse("main.content.item") renders
 * that block with the current field values and appends the result to the block's slot inside its
 * parent. Parsing a parent uses and then empties the slots of its children, so inner blocks are
 * parsed before outer ones. out() returns everything parsed into "main".
 */
public class Template {

	private static final Pattern BLOCK_TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([A-Za-z0-9_\\-]+)\\s*-->");
	private static final Pattern FIELD = Pattern.compile("\\{([A-Z][A-Z0-9_]*)\\}");

	private final Map<String, Block> blocks = new HashMap<String, Block>();
	private final Map<String, String> vars = new HashMap<String, String>();

	private static class Block {
		// Each part is either literal text (String) or a nested Block.
		final List<Object> parts = new ArrayList<Object>();
		final StringBuilder parsed = new StringBuilder();
	}

	public Template(String source) {
		if (source == null) {
			source = "";
		}
		Block root = new Block();
		List<Block> stack = new ArrayList<Block>();
		List<String> paths = new ArrayList<String>();
		stack.add(root);
		paths.add("");

		Matcher m = BLOCK_TAG.matcher(source);
		int last = 0;
		while (m.find()) {
			Block current = stack.get(stack.size() - 1);
			if (m.start() > last) {
				current.parts.add(source.substring(last, m.start()));
			}
			last = m.end();
			String name = m.group(2);
			if ("BEGIN".equals(m.group(1))) {
				String parentPath = paths.get(paths.size() - 1);
				String path = parentPath.length() == 0 ? name : parentPath + "." + name;
				Block block = new Block();
				current.parts.add(block);
				blocks.put(path, block);
				stack.add(block);
				paths.add(path);
			} else {
				// An END closes the innermost open block of that name, and any left open inside it.
				for (int i = paths.size() - 1; i > 0; i--) {
					String path = paths.get(i);
					if (path.equals(name) || path.endsWith("." + name)) {
						while (stack.size() > i) {
							stack.remove(stack.size() - 1);
							paths.remove(paths.size() - 1);
						}
						break;
					}
				}
			}
		}
		if (last < source.length()) {
			stack.get(stack.size() - 1).parts.add(source.substring(last));
		}
	}

	/**
	 * Sets a field for all later parses. A null value renders as empty text.
	 */
	public void assign(String key, String value) {
		vars.put(key, value == null ? "" : value);
	}

	/**
	 * Renders the block at the dotted path and appends it to its slot. An unknown path does
	 * nothing.
	 */
	public void parse(String blockPath) {
		Block block = blocks.get(blockPath);
		if (block == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Object part : block.parts) {
			if (part instanceof Block) {
				Block child = (Block) part;
				sb.append(child.parsed);
				child.parsed.setLength(0);
			} else {
				appendWithFields(sb, (String) part);
			}
		}
		block.parsed.append(sb);
	}

	public String out() {
		Block main = blocks.get("main");
		return main == null ? "" : main.parsed.toString();
	}

	private void appendWithFields(StringBuilder sb, String text) {
		Matcher m = FIELD.matcher(text);
		int last = 0;
		while (m.find()) {
			sb.append(text, last, m.start());
			String value = vars.get(m.group(1));
			if (value != null) {
				sb.append(value);
			}
			last = m.end();
		}
		sb.append(text, last, text.length());
	}
}
