/*
 * A plain mutable record of one user action, its navigation context and its posting time.
 */
package com.nordenia.leaplibrary.clickthrough.api.vo;

import java.util.Date;

public class UseReportVO
{

	public Date		postedAt;

	public String	view,
	action,
	actionParameters,
	elementName,
	navigateTo,
	navigateFrom,
	location;

	public int position;

}
