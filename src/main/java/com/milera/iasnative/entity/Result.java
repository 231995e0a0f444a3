package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 识别结果，以 JSON 写入 exam
 */
public class Result {

	public List<ExerciseAnswer> exercises = new ArrayList<ExerciseAnswer>();

	public static class ExerciseAnswer {
		public int id;
		public int type;
		public int num;
		public List<ItemAnswer> items = new ArrayList<ItemAnswer>();

		public ExerciseAnswer(int id, int type, int num) {
			this.id = id;
			this.type = type;
			this.num = num;
		}
	}

	public static class ItemAnswer {
		public int id;
		public int type;
		public int num;
		public int optionsnum;
		public List<Integer> optionsIDs = new ArrayList<Integer>();
		public List<Integer> option = new ArrayList<Integer>();
		public List<SubjectiveAnswer> answers = new ArrayList<SubjectiveAnswer>();

		public ItemAnswer(int id, int type, int num) {
			this.id = id;
			this.type = type;
			this.num = num;
		}
	}

	public static class SubjectiveAnswer {
		public String answer;
		public int subjectiveID;
	}
}
