package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.Template.Template;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds page templates from the installed theme (SyncEngine.getThemeData: header, footer,
 * templates, resources; SyncEngine.getThemeCSS). Every [[key]] in the source and the CSS becomes
 * the local URL of that theme resource, every %%Caption%% is localized in the caller's caption
 * context, and {CSS} is assigned.
 */
public class FMTemplateTheme {

	/** The template every detail screen uses when it names none. */
	public static final String DEFAULT_TEMPLATE = "detail";

	private static final Pattern CAPTION = Pattern.compile("%%([^%]+)%%");

	/**
	 * Never returns null: without a theme or template the result renders nothing.
	 */
	public static Template getTemplate(Context ctx, String captionContext, String templateName, String objectId) {
		Template tpl = getTemplate(ctx, captionContext, templateName, objectId, true);
		return tpl != null ? tpl : new Template("");
	}

	/**
	 * With nullIfMissing, returns null when the theme has no such template. objectId picks a
	 * template the theme provides for that one object ("name_objectId") when there is one.
	 */
	public static Template getTemplate(Context ctx, String captionContext, String templateName, String objectId, boolean nullIfMissing) {
		JSONObject theme = loadTheme(ctx);
		String name = templateName != null ? templateName : DEFAULT_TEMPLATE;
		String body = null;
		if (theme != null) {
			JSONObject templates = theme.optJSONObject("templates");
			if (templates != null) {
				if (objectId != null && templates.has(name + "_" + objectId)) {
					body = templates.optString(name + "_" + objectId);
				} else if (templates.has(name)) {
					body = templates.optString(name);
				}
			}
		}
		if (body == null) {
			return nullIfMissing ? null : new Template("");
		}
		String src = theme.optString("header", "") + body + theme.optString("footer", "");
		return build(ctx, theme, captionContext, src, SyncEngine.getThemeCSS(ctx));
	}

	/**
	 * extraFile names a further theme template appended after the main one.
	 */
	public static Template getTemplate(Context ctx, String tplName, boolean includeHeaderAndFooter, String extraFile) {
		JSONObject theme = loadTheme(ctx);
		JSONObject templates = theme != null ? theme.optJSONObject("templates") : null;
		if (templates == null) {
			return new Template("");
		}
		String src = templates.optString(tplName != null ? tplName : DEFAULT_TEMPLATE, "");
		if (extraFile != null) {
			src += templates.optString(extraFile, "");
		}
		if (includeHeaderAndFooter) {
			src = theme.optString("header", "") + src + theme.optString("footer", "");
		}
		return build(ctx, theme, null, src, SyncEngine.getThemeCSS(ctx));
	}

	public static Template getTemplate(Context ctx, String templateName) {
		return getTemplate(ctx, null, templateName, null);
	}

	/**
	 * For a page whose source the caller supplies. includeThemeCss puts the theme CSS before css;
	 * includeHeaderAndFooter wraps the source in the theme header and footer.
	 */
	public static Template getTemplateFromString(Context ctx, String captionContext, String source, String css,
			boolean includeThemeCss, boolean includeHeaderAndFooter) {
		JSONObject theme = loadTheme(ctx);
		String src = source != null ? source : "";
		if (includeHeaderAndFooter && theme != null) {
			src = theme.optString("header", "") + src + theme.optString("footer", "");
		}
		String allCss = css != null ? css : "";
		if (includeThemeCss) {
			String themeCss = SyncEngine.getThemeCSS(ctx);
			if (themeCss != null) {
				allCss = themeCss + "\n" + allCss;
			}
		}
		return build(ctx, theme, captionContext, src, allCss);
	}

	private static JSONObject loadTheme(Context ctx) {
		try {
			String data = SyncEngine.getThemeData(ctx);
			if (data != null && data.length() > 0) {
				return new JSONObject(data);
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
		return null;
	}

	private static Template build(Context ctx, JSONObject theme, String captionContext, String src, String css) {
		if (css == null) {
			css = "";
		}
		JSONObject resources = theme != null ? theme.optJSONObject("resources") : null;
		if (resources != null) {
			Iterator<String> keys = resources.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String placeholder = "[[" + key + "]]";
				if (!src.contains(placeholder) && !css.contains(placeholder)) {
					continue;
				}
				String url = resourceUrl(ctx, key);
				if (url != null) {
					src = src.replace(placeholder, url);
					css = css.replace(placeholder, url);
				}
			}
		}
		Template tpl = new Template(localizeCaptions(ctx, src, captionContext));
		tpl.assign("CSS", css);
		return tpl;
	}

	private static String resourceUrl(Context ctx, String key) {
		String path = SyncEngine.getThemeResourceUrlLegacy(ctx, key);
		if (path == null) {
			return null;
		}
		if (path.contains("://")) {
			return path;
		}
		return path.startsWith("/") ? "file://" + path : "file:///" + path;
	}

	private static String localizeCaptions(Context ctx, String src, String captionContext) {
		if (!src.contains("%%")) {
			return src;
		}
		Matcher m = CAPTION.matcher(src);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (m.find()) {
			String caption = m.group(1);
			sb.append(src, last, m.start());
			if (captionContext != null) {
				sb.append(SyncEngine.localizeString(ctx, caption, caption, captionContext));
			} else {
				sb.append(SyncEngine.localizeString(ctx, caption, caption));
			}
			last = m.end();
		}
		sb.append(src, last, src.length());
		return sb.toString();
	}
}
