/*
 * Renders survey and form fields into a Template by assigning its {NAME} fields and parsing
 * blocks. Each builder sets the fields it needs and parses any option blocks first. addField then
 * parses the kind block and main.field, because parsing a parent collects and empties its
 * children's slots. Template keeps assigned values for all later parses, so a field a builder
 * leaves unassigned still holds whatever an earlier builder set. Script goes out through the
 * queued executeUiJavascript path of TemplateInterface.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;
import java.util.List;

/**
 * Builds a form inside a template. Every builder writes its field at once: it fills the block
 * main.field.<kind> and then main.field, so fields appear in the order they are built. The form
 * element itself takes {FORMMETHOD}, {FORMACTION} and {FORMATTR}. Choice and rating inputs
 * submit under the field name; an "other" choice submits OTHEROPTION<index> and keeps its text
 * in the input with id <name>_<index>, which the page returns through Survey.getAnswer.
 */
public class TemplateForm extends TemplateInterface {

	public interface JavascriptCallbacks {
		void onCompleteCheck(boolean surveyEdited);
	}

	private final Template tpl;
	protected JavascriptCallbacks callbacks;

	/**
	 * No WebView is set here, so script passed to executeJavascript is dropped when it would run
	 * unless setWebview is also called.
	 */
	public TemplateForm(Activity activity, Template tpl) {
		this.activity = activity;
		this.tpl = tpl;
	}

	public void setCallbacks(JavascriptCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void executeJavascript(String js) {
		executeUiJavascript(activity, js);
	}

	public void setFormMethod(String method) {
		tpl.assign("FORMMETHOD", method);
	}

	public void setFormAction(String action) {
		tpl.assign("FORMACTION", action);
	}

	public void createHR() {
		addField("hr");
	}

	public void createSubmitButton(String label) {
		tpl.assign("FIELDLABEL", TextUtils.htmlEncode(label == null ? "" : label));
		addField("submit");
	}

	public void createSurveyHeading(String text) {
		tpl.assign("FIELDTEXT", text);
		addField("heading");
	}

	public void createSurveyTextBox(String html, boolean intro) {
		tpl.assign("FIELDTEXT", html);
		tpl.assign("FIELDCLASS", intro ? "survey_intro" : "survey_text");
		addField("textbox");
	}

	public void addSeparatorHeading(String text) {
		tpl.assign("FIELDTEXT", text);
		addField("separator");
	}

	public void createMultiline(String name, String caption, String value, String id, String cssClass, boolean required) {
		assignCommon(name, caption, id, cssClass, required);
		tpl.assign("FIELDVALUE", encode(value));
		addField("multiline");
	}

	public void createMultiSelect(JSONArray options, String name, String caption, String id, String cssClass,
			String[] selected, boolean allowOther, String otherText) throws JSONException {
		// A null selection becomes an empty list, so no option is checked; matching is exact
		// string equality against each option.
		List<String> selectedList = selected == null ? Arrays.<String>asList() : Arrays.asList(selected);
		assignCommon(name, caption, id, cssClass, false);
		for (int i = 0; i < options.length(); i++) {
			String option = options.getString(i);
			assignOption(name, i, option, selectedList.contains(option));
			tpl.parse("main.field.multiselect.option");
		}
		if (allowOther) {
			// The other entry takes the index right after the last option: with 3 options it
			// submits OTHEROPTION3 and its text box gets the id <name>_3.
			assignOther(name, options.length(), otherText);
			tpl.parse("main.field.multiselect.other");
		}
		addField("multiselect");
	}

	public void createSingleSelect(JSONArray options, String name, String caption, String selected, String id,
			String cssClass, boolean allowOther) throws JSONException {
		assignCommon(name, caption, id, cssClass, false);
		for (int i = 0; i < options.length(); i++) {
			String option = options.getString(i);
			// A null selected value matches nothing, so no option is checked.
			assignOption(name, i, option, option.equals(selected));
			tpl.parse("main.field.singleselect.option");
		}
		if (allowOther) {
			// No previous text is passed, so the other box starts empty.
			assignOther(name, options.length(), null);
			tpl.parse("main.field.singleselect.other");
		}
		addField("singleselect");
	}

	/**
	 * Five-point rating, 1 to 5.
	 */
	public void createLegacySurveyRating(String name, String caption, int rating) {
		createRating(name, caption, rating, 5, "legacy_rating");
	}

	/**
	 * Rating from 1 to max.
	 */
	public void createNumberedSurveyRating(String name, String caption, int rating, int max) {
		createRating(name, caption, rating, max, "numbered_rating");
	}

	public void createSurveyPicture(String captureUrl, String caption, String name, String buttonText) {
		assignCommon(name, caption, null, null, false);
		tpl.assign("FIELDURL", encode(captureUrl));
		tpl.assign("FIELDLABEL", encode(buttonText));
		addField("picture");
	}

	public void addSurveyImage(Uri imageUri) {
		tpl.assign("FIELDURL", imageUri == null ? "" : encode(imageUri.toString()));
		addField("image");
	}

	private void createRating(String name, String caption, int rating, int max, String cssClass) {
		assignCommon(name, caption, null, cssClass, false);
		// Options run from 1 to max inclusive and use the number as both index and value: name q7
		// with rating 3 checks q7_3. A max below 1 renders no options, and a rating outside the
		// range checks none.
		for (int i = 1; i <= max; i++) {
			assignOption(name, i, Integer.toString(i), i == rating);
			tpl.parse("main.field.rating.option");
		}
		addField("rating");
	}

	private void assignCommon(String name, String caption, String id, String cssClass, boolean required) {
		tpl.assign("FIELDNAME", encode(name));
		// The id falls back to the field name when none is given.
		tpl.assign("FIELDID", encode(id != null ? id : name));
		// The caption is written as given, without HTML encoding, unlike the name, id and class.
		tpl.assign("FIELDCAPTION", caption);
		tpl.assign("FIELDCLASS", encode(cssClass));
		// Assigning every common field each time, with null turning into empty text, stops these
		// values from carrying over from the previous field.
		tpl.assign("FIELDREQUIRED", required ? "required" : "");
	}

	private void assignOption(String name, int index, String value, boolean checked) {
		tpl.assign("OPTIONID", encode(name + "_" + index));
		tpl.assign("OPTIONVALUE", encode(value));
		tpl.assign("OPTIONLABEL", encode(value));
		tpl.assign("OPTIONCHECKED", checked ? "checked" : "");
	}

	private void assignOther(String name, int index, String text) {
		tpl.assign("OPTIONID", encode(name + "_other"));
		tpl.assign("OPTIONVALUE", "OTHEROPTION" + index);
		tpl.assign("OTHERID", encode(name + "_" + index));
		tpl.assign("OTHERVALUE", encode(text));
	}

	private void addField(String kind) {
		// The kind block is parsed first so that main.field picks up its output from the slot and
		// empties it for the next field.
		tpl.parse("main.field." + kind);
		tpl.parse("main.field");
	}

	private static String encode(String value) {
		return value == null ? "" : TextUtils.htmlEncode(value);
	}
}
