/*
 * Parses a FAQ XML text into categories, each holding a name and a list of question and answer
 * pairs, and keeps the result in one shared instance. parseXml walks the pull-parser events and
 * hands the same parser to a Category constructor at each category start tag; that constructor
 * hands it on to a Qa constructor at each qa tag. Each constructor consumes events up to its own
 * end tag, so the caller's loop resumes after it. Text of a name, question or answer is gathered
 * across text events, and line feeds are replaced when its end tag arrives.
 */
package com.fenvimex.platform.api;

import android.util.Xml;

import com.fenvimex.platform.NPLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FaqDocument
{
	private static String FAQ_DOCUMENT_CATEGORIES_TAG = "categories";
	private static String FAQ_DOCUMENT_CATEGORY_TAG = "category";
	private static String FAQ_DOCUMENT_CATEGORY_NAME_TAG = "catname";
	private static String FAQ_DOCUMENT_QA_TAG = "qa";
	private static String FAQ_DOCUMENT_QUESTION_TAG = "question";
	private static String FAQ_DOCUMENT_ANSWER_TAG = "answer";

	/**
	 * Created lazily by getInstance.
	 */
	private static FaqDocument sInstance = null;
	private List<Category> mCategories = null;
	private boolean mIsLoaded = false;

	public class	Category
	{
		private String mName = "";
		private List<Qa> mQas = null;
		
		public class Qa
		{
			private String mQuestion = "";
			private String mAnswer = "";
			
			public Qa(XmlPullParser parser) throws XmlPullParserException, IOException
			{
				// Only text seen while one of these flags is set is kept; other text inside the qa
				// is dropped.
				boolean isQuestionTag = false;
				boolean isAnswerTag = false;

				int eventType = parser.next();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						NPLog.d("Platform", "Start tag " + tag);
						
						if (FAQ_DOCUMENT_QUESTION_TAG.equals(tag)) {
							isQuestionTag = true;
							// A repeated question tag in one qa starts over, so the last one wins.
							mQuestion = "";
						} else if (FAQ_DOCUMENT_ANSWER_TAG.equals(tag)) {
							isAnswerTag = true;
							mAnswer = "";
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = parser.getName();
						NPLog.d("Platform", "End tag " + tag);
						
						if (FAQ_DOCUMENT_QUESTION_TAG.equals(tag)) {
							isQuestionTag = false;
							mQuestion = ApiUtilities.replaceLineFeed(mQuestion);
						} else if (FAQ_DOCUMENT_ANSWER_TAG.equals(tag)) {
							isAnswerTag = false;
							mAnswer = ApiUtilities.replaceLineFeed(mAnswer);
						} else if (FAQ_DOCUMENT_QA_TAG.equals(tag)) {
							// Returns with the parser on the qa end tag, which the Category loop
							// then steps past.
							break;
						}
					} else if (eventType == XmlPullParser.TEXT) {
						String text = parser.getText();
						NPLog.d("Platform", "Text " + text);

						if (isQuestionTag) {
							mQuestion += text;
						} else if (isAnswerTag) {
							mAnswer += text;
						}
					}
					eventType = parser.next();
				}
			}
			
			public String getQuestion()
			{
				return mQuestion;
			}
			
			public String getAnswer()
			{
				return mAnswer;
			}
		}

		/**
		 * Expects the parser on a category start tag; returns at the matching end tag or at
		 * document end.
		 */
		public Category(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			mQas = new LinkedList<Qa>();
			boolean isCategoryNameTag = false;
			
			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					NPLog.d("Platform", "Start tag " + tag);
					
					if (FAQ_DOCUMENT_CATEGORY_NAME_TAG.equals(tag)) {
						isCategoryNameTag = true;
						mName = "";
					} else if (FAQ_DOCUMENT_QA_TAG.equals(tag)) {
						// Qa consumes the events up to its end tag, so a catname inside a qa is
						// never seen here.
						Qa qa = new Qa(parser);
						mQas.add(qa);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String tag = parser.getName();
					NPLog.d("Platform", "End tag " + tag);
					
					if (FAQ_DOCUMENT_CATEGORY_NAME_TAG.equals(tag)) {
						isCategoryNameTag = false;
						// Names are not trimmed, so whitespace around them in the XML stays.
						mName = ApiUtilities.replaceLineFeed(mName);
					} else if (FAQ_DOCUMENT_CATEGORY_TAG.equals(tag)) {
						break;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					String text = parser.getText();
					NPLog.d("Platform", "Text " + text);

					if (isCategoryNameTag) {
						mName += text;
					}
				}
				eventType = parser.next();
			}
		}
		

		public String getName()
		{
			return mName;
		}


		public List<Qa> getQas()
		{
			return mQas;
		}
	}
	
	public static FaqDocument getInstance()
	{
		if (sInstance == null) {
			sInstance = new FaqDocument();
		}
		return sInstance;
	}

	private FaqDocument()
	{
		mCategories = new LinkedList<Category>();
	}

	public boolean isLoaded()
	{
		// False after a parse that finished but found no category.
		return mIsLoaded && mCategories.size() > 0;
	}

	public void clear()
	{
		// A new list, so lists handed out earlier by getCategories keep their contents.
		mCategories = new LinkedList<Category>();
		mIsLoaded = false;
	}

	/**
	 * Appends to the current categories rather than replacing them, so clear is needed before
	 * loading a new text. On an exception mIsLoaded stays false, but categories parsed before the
	 * error remain in the list.
	 */
	public void parseXml(String xmlText) throws XmlPullParserException, IOException
	{
		mIsLoaded = false;
		boolean isCategoriesTag = false;
		
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xmlText));

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			
			if (eventType == XmlPullParser.START_DOCUMENT) {
				NPLog.d("Platform", "Start document");
			}
			else if (eventType == XmlPullParser.END_DOCUMENT) {
				NPLog.d("Platform", "End document");
			}
			else if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				NPLog.d("Platform", "Start tag " + tag);
				
				if (FAQ_DOCUMENT_CATEGORIES_TAG.equals(tag)) {
					isCategoriesTag = true;
				} else if (FAQ_DOCUMENT_CATEGORY_TAG.equals(tag)) {
					if (isCategoriesTag == false) {
						// A category outside categories aborts the parse with this exception.
						throw new XmlPullParserException("category should be in categories");
					}
					Category category = new Category(parser);
					mCategories.add(category);
				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				String tag = parser.getName();
				NPLog.d("Platform", "End tag " + tag);
				
				if (FAQ_DOCUMENT_CATEGORIES_TAG.equals(tag)) {
					isCategoriesTag = false;
				}
			}
			else if (eventType == XmlPullParser.TEXT) {
				NPLog.d("Platform", "Text " + parser.getText());
			}
			
			eventType = parser.next();
		}
		// Reached only when the whole document parsed without an exception.
		mIsLoaded = true;
	}

	public List<Category> getCategories()
	{
		// The live list; later parses add to it.
		return mCategories;
	}
}
