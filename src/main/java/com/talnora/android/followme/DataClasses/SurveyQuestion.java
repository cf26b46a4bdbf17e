/*
 * Converts one nine-field record between a database row, a server JSON object and an Android
 * Parcel. Six fields are Strings and three are Integers: deleted, questionIndex and version. Field
 * names double as column names and JSON keys, so a rename touches the Cursor constructor, the JSON
 * constructor and getContentValues alike. answerType is kept as free text in every path, and
 * nothing here checks its value. The Parcel constructor and writeToParcel share one fixed
 * nine-slot order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SurveyQuestion implements DbEntity, Parcelable {


	public String serverId;
	public String answerType;
	public Integer deleted;
	public String instructionsText;
	public String question;
	public Integer questionIndex;
	public String speakerId;
	public String surveyId;
	public Integer version;


	
	public SurveyQuestion()
	{
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must position the cursor first
	 * and the query must select all nine columns named below. The isNull checks keep NULL columns
	 * as null fields rather than the 0 that getInt gives for the Integer columns.
	 */
	public SurveyQuestion(Cursor cursor)
	{
		// serverId
		int serverIdIndex = cursor.getColumnIndex("serverId");
		if(cursor.isNull(serverIdIndex))
		{
			this.serverId = null;
		}else{
		  this.serverId = cursor.getString(serverIdIndex);
		}

		// answerType
		int answerTypeIndex = cursor.getColumnIndex("answerType");
		if(cursor.isNull(answerTypeIndex))
		{
			this.answerType = null;
		}else{
		  this.answerType = cursor.getString(answerTypeIndex);
		}

		// deleted
		int deletedIndex = cursor.getColumnIndex("deleted");
		if(cursor.isNull(deletedIndex))
		{
			this.deleted = null;
		}else{
		  this.deleted = cursor.getInt(deletedIndex);
		}

		// instructionsText
		int instructionsTextIndex = cursor.getColumnIndex("instructionsText");
		if(cursor.isNull(instructionsTextIndex))
		{
			this.instructionsText = null;
		}else{
		  this.instructionsText = cursor.getString(instructionsTextIndex);
		}

		// question
		int questionIndex = cursor.getColumnIndex("question");
		// The local questionIndex here is the position of the question column, not the field
		// this.questionIndex. That field is filled two steps below from questionIndexIndex, the
		// position of the questionIndex column. Any rename must keep these two apart, or the
		// question text and the integer would be read from the wrong columns.
		if(cursor.isNull(questionIndex))
		{
			this.question = null;
		}else{
		  this.question = cursor.getString(questionIndex);
		}

		// questionIndex
		int questionIndexIndex = cursor.getColumnIndex("questionIndex");
		if(cursor.isNull(questionIndexIndex))
		{
			this.questionIndex = null;
		}else{
		  this.questionIndex = cursor.getInt(questionIndexIndex);
		}

		// speakerId
		int speakerIdIndex = cursor.getColumnIndex("speakerId");
		if(cursor.isNull(speakerIdIndex))
		{
			this.speakerId = null;
		}else{
		  this.speakerId = cursor.getString(speakerIdIndex);
		}

		// surveyId
		int surveyIdIndex = cursor.getColumnIndex("surveyId");
		if(cursor.isNull(surveyIdIndex))
		{
			this.surveyId = null;
		}else{
		  this.surveyId = cursor.getString(surveyIdIndex);
		}

		// version
		int versionIndex = cursor.getColumnIndex("version");
		if(cursor.isNull(versionIndex))
		{
			this.version = null;
		}else{
		  this.version = cursor.getInt(versionIndex);
		}

	}

	/**
	 * Nine fields are read in exactly the order writeToParcel writes them. Inserting or moving one
	 * on only one side misaligns every later read. The Integer fields come back null if written null.
	 */
	public SurveyQuestion(Parcel in)
	{
		this.serverId = in.readString();
		this.answerType = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.instructionsText = in.readString();
		this.question = in.readString();
		this.questionIndex = (Integer) in.readValue(Integer.class.getClassLoader());
		this.speakerId = in.readString();
		this.surveyId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Copies only keys the object has, so missing keys leave fields null. optInt also parses
	 * numeric text, so "questionIndex":"3" yields 3, while "questionIndex":"three" yields 0 rather
	 * than null.
	 */
	public SurveyQuestion(JSONObject serverResponse)
	{
		if(serverResponse.has("serverId"))
			this.serverId = serverResponse.optString("serverId");
		if(serverResponse.has("answerType"))
			this.answerType = serverResponse.optString("answerType");
		if(serverResponse.has("deleted"))
			this.deleted = serverResponse.optInt("deleted");
		if(serverResponse.has("instructionsText"))
			this.instructionsText = serverResponse.optString("instructionsText");
		if(serverResponse.has("question"))
			this.question = serverResponse.optString("question");
		if(serverResponse.has("questionIndex"))
			this.questionIndex = serverResponse.optInt("questionIndex");
		if(serverResponse.has("speakerId"))
			this.speakerId = serverResponse.optString("speakerId");
		if(serverResponse.has("surveyId"))
			this.surveyId = serverResponse.optString("surveyId");
		if(serverResponse.has("version"))
			this.version = serverResponse.optInt("version");
	}

	/**
	 * Puts all nine columns, with putNull for null fields, so an update built from these values
	 * overwrites every column and clears any whose field is null.
	 */
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
			
		// serverId
		if(this.serverId != null)
			values.put("serverId", this.serverId);
		else
			values.putNull("serverId");
			
		// answerType
		if(this.answerType != null)
			values.put("answerType", this.answerType);
		else
			values.putNull("answerType");
			
		// deleted
		if(this.deleted != null)
			values.put("deleted", this.deleted);
		else
			values.putNull("deleted");
			
		// instructionsText
		if(this.instructionsText != null)
			values.put("instructionsText", this.instructionsText);
		else
			values.putNull("instructionsText");
			
		// question
		if(this.question != null)
			values.put("question", this.question);
		else
			values.putNull("question");
			
		// questionIndex
		if(this.questionIndex != null)
			values.put("questionIndex", this.questionIndex);
		else
			values.putNull("questionIndex");
			
		// speakerId
		if(this.speakerId != null)
			values.put("speakerId", this.speakerId);
		else
			values.putNull("speakerId");
			
		// surveyId
		if(this.surveyId != null)
			values.put("surveyId", this.surveyId);
		else
			values.putNull("surveyId");
			
		// version
		if(this.version != null)
			values.put("version", this.version);
		else
			values.putNull("version");
			
		return values;
	}
	
	/**
	 * Returns 0 since the parcel carries no file descriptors.
	 */
	public int describeContents(){ return 0; }

	/**
	 * Android finds this static field by the exact name CREATOR when unparcelling, and it
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<SurveyQuestion> CREATOR = new Parcelable.Creator<SurveyQuestion>(){
		@Override
		public SurveyQuestion createFromParcel(Parcel source) {
			return new SurveyQuestion(source);
		}

		@Override
		public SurveyQuestion[] newArray(int size) {
			return new SurveyQuestion[size];
		}
	};

	/**
	 * The order written here is serverId, answerType, deleted, instructionsText, question,
	 * questionIndex, speakerId, surveyId, version. The Parcel constructor reads the nine slots in
	 * the same order. The three Integer fields use writeValue so that a null survives, Strings use
	 * writeString, and flags is not used.
	 */
	public void writeToParcel(Parcel out, int flags){
	out.writeString(this.serverId);
	out.writeString(this.answerType);
	out.writeValue(this.deleted);
	out.writeString(this.instructionsText);
	out.writeString(this.question);
	out.writeValue(this.questionIndex);
	out.writeString(this.speakerId);
	out.writeString(this.surveyId);
	out.writeValue(this.version);
	}
}
