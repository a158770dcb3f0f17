/*
 * Holds one chat or notice row, and `TalkDBHelper` also uses it for date-header entries. The two
 * constructors fill different field sets, and the second copies some arguments into two fields at
 * once. Several getters return a field under another name: `getPartName` returns `important`,
 * `getGrade` returns `phone_num`, `getInstallFlag` returns `datetime` and `getComment` returns
 * `title`.
 */
package com.ralbevia.kpush.extend;

public class AlrimDataModel {
	private String id;
	private String seq_id;
	private String question;
	private String title;
	/**
	 * `TalkDBHelper` sets 1 for date-header entries and 0 for message rows.
	 */
	private int section = 0;
	private String name;
	private String sender_id;
	private String count;
	private String date;
	private String datetime;
	private String filename;
	private String message;
	private String phone_num;
	/**
	 * `lect_class`, `type`, `rcp_count` and `dataset` start as "", while the other strings start
	 * as null.
	 */
	private String lect_class = "";
	private String type = "";
	private String rcp_count = "";
	private String important;
	private String dataset = "";
	
	/**
	 * Used by `TalkDBHelper`, where `count` carries the `not_confirm_count` column; `question`,
	 * `title`, `phone_num` and `important` stay null.
	 */
	public AlrimDataModel(String id, String seq_id, String name, String sender_id, String message, String date, String datetime, String type, String filename, String count, int section, String dataset){
		this.id = id;
		this.seq_id = seq_id;
		this.name = name;
		this.sender_id = sender_id;
		this.date = date;
		this.datetime = datetime;
		this.message = message;
		this.type = type;
		this.section = section;
		this.filename = filename;
		this.count = count;
		this.dataset = dataset;
	}
	
	/**
	 * `seq_id` is stored as both `seq_id` and `type`, `question` as both `question` and
	 * `lect_class`, and `sender_id` also as `rcp_count`; `section` stays 0.
	 */
	public AlrimDataModel(String id, String seq_id, String question, String name, String sender_id, String count, String date, String datetime, String title, String message, String filename, String phone_num, String important){
		this.id = id;
		this.seq_id = seq_id;
		this.type = seq_id;
		this.question = question;
		this.lect_class = question;
		this.name = name;
		this.sender_id = sender_id;
		this.count = count;
		this.date = date;
		this.datetime = datetime;
		this.title = title;
		this.message = message;
		this.filename = filename;
		this.phone_num = phone_num;
		this.important = important;
		this.rcp_count = sender_id;
	}
	
	public String getDataset() {
		return this.dataset;
	}
	
	public void setDataset(String dataset) {
		this.dataset = dataset;
	}
	
	public String getPartName(){
		return this.important;
	}
	
	public String getGrade(){
		return this.phone_num;
	}
	
	public String getInstallFlag(){
		return this.datetime;
	}
	
	public String getRcpCount(){
		return this.rcp_count;
	}
	
	public int getSection(){
		return this.section;
	}
	
	public String getType(){
		return this.type;
	}
	
	public String getId(){
		return this.id;
	}
	
	public void setId(String id){
		this.id = id;
	}
	
	public String getSeq(){
		return this.seq_id;
	}
	
	/**
	 * Changes only `seq_id`; a `type` copied by the second constructor keeps its old value.
	 */
	public void setSeq(String seq_id){
		this.seq_id = seq_id;
	}
	
	public String getQue(){
		return this.question;
	}
	
	public String getComment(){
		return this.title;
	}
	
	/**
	 * Changes only `question`; `lect_class` keeps the value set by the constructor.
	 */
	public void setQue(String question){
		this.question = question;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getCount(){
		return this.count;
	}
	
	public void setCount(String count){
		this.count = count;
	}
	
	public String getDate(){
		return this.date;
	}
	
	public void setDate(String date){
		this.date = date;
	}
	
	public String getDatetime(){
		return this.datetime;
	}
	
	public void setDatetime(String datetime){
		this.datetime = datetime;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getMessage(){
		return this.message;
	}
	
	public void setMessage(String message){
		this.message = message;
	}
	
	public String getFilename(){
		return this.filename;
	}
	
	public void setFilename(String filename){
		this.filename = filename;
	}
	
	public String getPhone(){
		return this.phone_num;
	}
	
	public void setPhone(String phone_num){
		this.phone_num = phone_num;
	}
	
	public String getSenderId(){
		return this.sender_id;
	}
	
	public String getImportant(){
		return this.important;
	}
	
	public String getLectClass(){
		return this.lect_class;
	}
}
