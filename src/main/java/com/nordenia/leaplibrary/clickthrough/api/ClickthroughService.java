package com.nordenia.leaplibrary.clickthrough.api;

import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Records use reports in a local queue that is posted to the server in batches. Invalid reports
 * are rejected with a LeapException.
 */
public interface ClickthroughService
{

	/**
	 * Every use report is added to a use report queue. When the queue reaches
	 * the maximum queue size the new use report is discarded and a send of the
	 * pending use reports is launched in a separate thread. When the queue
	 * reaches the batch size a send of the use report queue is launched in a
	 * separate thread.
	 * 
	 * @param useReportVO
	 *           - single use report
	 * @throws LeapException
	 *            - thrown exception in case of error
	 */
	public void registerUseReport (UseReportVO useReportVO ) throws LeapException;

}
