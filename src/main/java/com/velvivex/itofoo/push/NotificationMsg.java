/*
 * Plain holder for a notification's two icon values, its title and its message text.
 */
package com.velvivex.itofoo.push;

public class NotificationMsg {
	public int icon;
	public int whiteIcon;
	public String title;
	public String message;
}
