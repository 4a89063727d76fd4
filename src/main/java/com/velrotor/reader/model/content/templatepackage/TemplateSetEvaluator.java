/*
 * Turns one evaluator string from a template set's meta file into an optional flag, a kind, a
 * number, a boost and a list of comparisons, then tests single articles against those comparisons.
 * The accepted shape is [optional] kind(argument) boost, where kind is a word or a bracketed
 * article index, and argument is either expressions alone or a number, a comma, then expressions.
 * TemplateSet.computeScore reads kind, index, boost and the optional flag to decide how matches is
 * applied over the articles. Expressions in one evaluator are joined either all by " or " or all
 * by " and ".
 */
package com.velrotor.reader.model.content.templatepackage;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.utilities.L;

import java.util.ArrayList;

public class TemplateSetEvaluator implements Parcelable {
	private static final String TAG = TemplateSetEvaluator.class.getSimpleName();

	private boolean optional = false;
	private String kind;
	/**
	 * Article position for a bracketed kind, or the number before the comma for counting and
	 * divisor kinds; stays 0 when absent or unparsable.
	 */
	private int index;
	/**
	 * Kept as text and parsed on each getBoost call; null when the string has no parentheses.
	 */
	private String boost;
	private ArrayList<TemplateSetEvaluatorExpression> expressions;

	public TemplateSetEvaluator(String configString) {
		parse(configString);
	}

	/**
	 * Parse the evaluation string from the meta data.
	 */
	private void parse(String configString) {
		// The prefix test is case-sensitive and needs no following space; for example "optional
		// any(x)" becomes "any(x)".
		if (configString.startsWith("optional")) {
			configString = configString.substring("optional".length(), configString.length()).trim();
			optional = true;
		}

		// Split off kind and argument (the "any(foo=bar)" part of the string)
		String[] parts = configString.split("\\(");
		if (parts.length > 0) {
			kind = parts[0].trim();
			// For example "[2](priority>1)" gives kind "index" and index 2; a non-numeric bracket
			// is logged, leaves index 0, and still sets the kind to index.
			if (kind.startsWith("[") && kind.endsWith("]")) {
				try {
					index = Integer.parseInt(kind.substring(1, kind.length() - 1));
				} catch (NumberFormatException e) {
					L.error(TAG, "Unable to parse mapper parameter", e);
				}
				kind = "index";
			}
		}

		String argument = null;
		if (parts.length > 1) {
			// Split to get the "foo=bar" alone
			parts = parts[1].split("\\)");
			String[] tmpParts = parts[0].split(",");
			if (tmpParts.length > 1) {
				try {
					index = Integer.parseInt(tmpParts[0].trim());
				} catch (NumberFormatException e) {
					L.error(TAG, "Unable to parse mapper parameter " + tmpParts[0].trim(), e);
				}
				argument = tmpParts[1].trim();
			} else {
				argument = tmpParts[0].trim();
			}
			if (parts.length > 1) {
				boost = parts[1].trim();
			} else {
				boost = "1.0";
			}
		}

		// Parse the expressions of the argument, if there is one
		if (argument != null && argument.length() > 0) {
			parseExpressions(argument);
		}
	}

	private void parseExpressions(String argument) {
		String joinCondition = null;
		// The join words need spaces on both sides. If " or " occurs, the argument is split on it
		// alone, so any " and " stays inside one piece.
		String[] tmpParts = argument.split(" or ");
		if (tmpParts.length > 1) {
			joinCondition = "or";
		} else {
			tmpParts = argument.split(" and ");
			joinCondition = "and";
		}

		// allocate a list of correct size
		expressions = new ArrayList<TemplateSetEvaluatorExpression>(tmpParts.length);

		// there is one or several expressions...
		for (int tno = 0; tno < tmpParts.length; tno++) {
			String expr = tmpParts[tno];
			// Separators are tried in the order =, <, >, and the first one that yields two parts
			// becomes the comparison's condition.
			String separator = "=";
			String[] exprVal = expr.split(separator);
			if (exprVal.length < 2) {
				separator = "<";
				exprVal = expr.split(separator);
			}
			if (exprVal.length < 2) {
				separator = ">";
				exprVal = expr.split(separator);
			}
			if (exprVal.length > 1) {
				String variable = exprVal[0].trim();
				String variableField = null;
				// The right-hand side must be an integer; a text value throws
				// NumberFormatException out of the constructor.
				int value = Integer.parseInt(exprVal[1].trim());
				// A dotted name such as "images.count" becomes variable images and field count;
				// only the first two segments are kept.
				String[] variableParts = variable.split("\\.");
				if (variableParts.length > 1) {
					variable = variableParts[0];
					variableField = variableParts[1];
				}
				expressions.add(new TemplateSetEvaluatorExpression(variable, variableField, value, separator, joinCondition));
			} else {
				// just test for the existence of the attribute
				expressions.add(new TemplateSetEvaluatorExpression(exprVal[0].trim(), null, 0, null, joinCondition));
			}
		}
	}

	/**
	 * A null condition, as stored for a bare attribute name, makes that comparison false before it
	 * is joined.
	 */
	private boolean compare(boolean result, int articleValue, int value, String condition, String joinCondition) {
		boolean boolResult = false;

		if ("=".equals(condition)) {
			boolResult = (articleValue == value ? true : false);
		} else if (">".equals(condition)) {
			boolResult = (articleValue > value ? true : false);
		} else if ("<".equals(condition)) {
			boolResult = (articleValue < value ? true : false);
		}

		// Folds each comparison into the running result; matches() starts an "or" join from
		// false and an "and" join from true.
		if (joinCondition.equals("or")) {
			result = (result || boolResult);
		} else {
			result = (result && boolResult);
		}

		return result;
	}

	public boolean isOptional() {
		return this.optional;
	}

	public boolean matches(Article article) {
		// An "or" join starts from false, so that one true comparison makes it true
		boolean result = !(expressions.size() > 0 && "or".equals(expressions.get(0).getJoinCondition()));
		for (TemplateSetEvaluatorExpression expression : expressions) {
			String variable = expression.getVariable();
			String variableField = expression.getVariableField();
			int value = expression.getValue();
			String joinCondition = expression.getJoinCondition();
			String condition = expression.getCondition();

			// A known variable with an unrecognised field, such as content.words, is compared as
			// 0.
			int articleValue = 0;
			if (variable.equals("priority")) {
				articleValue = article.getPriority();
			} else if (variable.equals("content")) {
				if ("length".equals(variableField)) {
					articleValue = (article.getContentText() != null ? article.getContentText().length() : 0);
				}
			} else if (variable.equals("images")) {
				if ("count".equals(variableField) || "length".equals(variableField)) {
					articleValue = (article.getImages() != null ? article.getImages().size() : 0);
				}
			} else if (variable.equals("portraitImages")) {
				if ("count".equals(variableField)|| "length".equals(variableField)) {
					articleValue = (article.getPortraitImages() != null ? article.getPortraitImages().size() : 0);
				}
			} else if (variable.equals("landscapeImages")) {
				if ("count".equals(variableField) || "length".equals(variableField)) {
					articleValue = (article.getLandscapeImages() != null ? article.getLandscapeImages().size() : 0);
				}
			} else {
				// unknown variable: skip it in an "or" expression, otherwise fail
				if (joinCondition.equals("or")) {
					continue;
				} else {
					return false;
				}
			}

			// Example: "priority>2 or images.count>0" for an article of priority 1 with one image
			// starts at false, stays false after the first comparison, and turns true on the
			// second.
			result = compare(result, articleValue, value, condition, joinCondition);
			// Stops at the first false of an "and" chain, or at the first true of an "or" chain.
			if (result == "or".equals(joinCondition)) {
				break;
			}
		}
		return result;
	}

	public String getKind() {
		return kind;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * A missing or non-numeric boost counts as 1.0; the text is parsed again on each call.
	 */
	public float getBoost() {
		float result = 1.0f;
		try {
			result = Float.parseFloat(boost);
		} catch (NumberFormatException | NullPointerException e) {
			L.warn(TAG, "Unable to parse boost value as float", e);
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public ArrayList<TemplateSetEvaluatorExpression> getExpressions() {
		return this.expressions;
	}

	/**
	 * Same field order as the Parcel constructor; the optional flag goes as a single byte, 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (optional ? 1 : 0));
		dest.writeString(kind);
		dest.writeInt(index);
		dest.writeString(boost);
		dest.writeList(expressions);
	}

	public static final Creator<TemplateSetEvaluator> CREATOR = new Creator<TemplateSetEvaluator>() {
		public TemplateSetEvaluator createFromParcel(Parcel in) {
			return new TemplateSetEvaluator(in);
		}

		public TemplateSetEvaluator[] newArray(int size) {
			return new TemplateSetEvaluator[size];
		}
	};

	private TemplateSetEvaluator(Parcel in) {
		optional = (in.readByte() == 1);
		kind = in.readString();
		index = in.readInt();
		boost = in.readString();
		expressions = in.readArrayList(getClass().getClassLoader());
	}
}
