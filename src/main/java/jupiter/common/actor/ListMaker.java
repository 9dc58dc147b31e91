/*
 * Contract for objects that build a recipient list from a Properties set, with key names defined
 * as constants. process runs the build, getTargetList returns the result, and getID and
 * getMAPPING_HEADER give the pair that TestSendTask stores together.
 */
package jupiter.common.actor;

import pluto.log.Log;

public interface ListMaker extends Log {
	// STATIC : Mapping Header
	public final static String KEY_HEADER_STRING = "MAPPINGHEADER";
	// STATIC : SQL Command
	public final static String KEY_OF_MAIN_QUERY_STRING = "MAIN_QUERY_STRING";
	public final static String KEY_OF_TEST_SEND_QUERY_STRING = "TEST SEND QUERY STRING";
	public final static String KEY_OF_ADDDB_QUERY_STRING = "ADDDB_QUERY_STRING";
	// STATIC : Mapping File
	public final static String KEY_OF_BASIC_MAPPING_FILE = "BASIC MAPPING FILE";
	public final static String KEY_OF_ADD_MAPPING_FILE = "ADD MAPPING FILE";

	// STATIC : List query and file keys
	public final static String KEY_MAIN_LIST_QUERY = "A";
	public final static String KEY_SUB_LIST_QUERY = "B";
	public final static String KEY_MAIN_LIST_FILENAME = "C";
	public final static String KEY_SUB_LIST_ADDED_FILENAME = "D";
	public final static String KEY_FINAL_LIST_FILENAME = "__LIST_FILE_NAME__";

	/**
	 * TestSendTask calls getTargetList only after process and casts the result to a String file
	 * name.
	 */
	public void process(java.util.Properties prop) throws java.lang.Exception;
	public java.lang.Object getTargetList();
	public void destroy();
	public java.lang.String getID();
	public java.lang.String getMAPPING_HEADER();
}
