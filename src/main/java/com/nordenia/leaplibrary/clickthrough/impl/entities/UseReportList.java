/*
 * A list of UseReport that converts to and from LCUseReportVOList one element at a time, keeping
 * the order. fromLCVO appends to the current contents without clearing them, so calling it twice
 * duplicates every entry.
 */
package com.nordenia.leaplibrary.clickthrough.impl.entities;

import com.nordenia.leaplibrary.clickthrough.impl.communication.vo.LCUseReportVO;
import com.nordenia.leaplibrary.clickthrough.impl.communication.vo.LCUseReportVOList;

import java.util.ArrayList;

/**
 * UseReportList.java
 *
 * Lista de reportes de uso.
 */
public class UseReportList extends ArrayList<UseReport> {

	private static final long serialVersionUID = 5841097659407943828L;

	/**
	 * Metodo `to LC VO`
	 *
	 * @return
	 */
	public LCUseReportVOList toLCVO()
	{
		LCUseReportVOList ret=new LCUseReportVOList();
		
		// The size is read once, so the loop covers exactly the elements present at the start.
		int size=this.size();
		
		for(int i=0;i<size;i++){
			
			UseReport item=this.get(i);
			LCUseReportVO vo=item.toLCVO();
			
			ret.add(vo);

		}

		return ret;
	}

	/**
	 * Metodo `from LC VO`
	 *
	 * @param list
	 */
	public void fromLCVO(LCUseReportVOList list)
	{
		for(int i=0;i<list.size();i++){

			LCUseReportVO vo=list.get(i);

			// Each transfer object gets its own new UseReport, so list entries never share state.
			UseReport item=new UseReport();
			item.fromLCVO(vo);

			this.add(item);
		}
	}
	
}
