// Stand-in for the hall's account bean (no registry serves it): the account hash "p:<id>".
package com.data.bean;

public class AccountBean {
	public int id;
	public String nick;
	public String portrait;
	public int sex;
	public String ip;
	/** The account's key, "p:<id>". */
	public String redis_key;
}
