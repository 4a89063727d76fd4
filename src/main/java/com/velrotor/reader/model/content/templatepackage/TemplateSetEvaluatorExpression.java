/*
 * Holds one parsed evaluator term and carries it between Android components as a Parcelable.
 * writeToParcel flattens the five fields, and CREATOR rebuilds them through the private Parcel
 * constructor.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One term of an evaluator argument, such as "images.count > 0": variable "images", field
 * "count", condition ">" and value 0, with the join ("and"/"or") of the argument it belongs to.
 * A term that only names a variable has no condition.
 */
public class TemplateSetEvaluatorExpression implements Parcelable {

	private final String variable;
	private final String variableField;
	private final int value;
	private final String condition;
	private final String joinCondition;

	public TemplateSetEvaluatorExpression(String variable, String variableField, int value, String condition, String joinCondition) {
		this.variable = variable;
		this.variableField = variableField;
		this.value = value;
		this.condition = condition;
		this.joinCondition = joinCondition;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: variable, variableField, value, condition,
	 * joinCondition. Changing one order without the other shifts every later field into the wrong
	 * slot.
	 */
	private TemplateSetEvaluatorExpression(Parcel in) {
		variable = in.readString();
		variableField = in.readString();
		value = in.readInt();
		condition = in.readString();
		joinCondition = in.readString();
	}

	public String getVariable() {
		return variable;
	}

	public String getVariableField() {
		return variableField;
	}

	public int getValue() {
		return value;
	}

	public String getCondition() {
		return condition;
	}

	public String getJoinCondition() {
		return joinCondition;
	}

	@Override
	public int describeContents() {
		// Returns 0 because none of the fields is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(variable);
		dest.writeString(variableField);
		dest.writeInt(value);
		dest.writeString(condition);
		dest.writeString(joinCondition);
	}

	/**
	 * Parcelable needs a public static field named CREATOR. The system uses it to rebuild single
	 * objects and arrays from a Parcel.
	 */
	public static final Creator<TemplateSetEvaluatorExpression> CREATOR = new Creator<TemplateSetEvaluatorExpression>() {
		public TemplateSetEvaluatorExpression createFromParcel(Parcel in) {
			return new TemplateSetEvaluatorExpression(in);
		}

		public TemplateSetEvaluatorExpression[] newArray(int size) {
			return new TemplateSetEvaluatorExpression[size];
		}
	};
}
