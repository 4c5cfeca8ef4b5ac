/*
 * Holds one usage report (posting time, view, action and parameters, element, navigation origin
 * and target, location) and copies it to and from two transfer objects. fromVO fills eight fields
 * and leaves id alone, while fromLCVO and toLCVO also carry id across. None of the three methods
 * reads or writes susbcriberId or accountCode.
 */
package com.nordenia.leaplibrary.clickthrough.impl.entities;

import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.clickthrough.impl.communication.vo.LCUseReportVO;

import java.util.Date;

/**
 * Class UseReport.java.
 * 
 * Contiene el reporte de uso de aplicacion.
 */
public class UseReport {

	public long id;
	/**
	 * None of the copy methods below touches this field or accountCode, so they keep whatever was
	 * assigned directly.
	 */
	public String susbcriberId;
	
	public Date postedAt;
	public String view;
	public String action;
	public String actionParameters;
	public String elementName;
	public String navigateTo;
	public String navigateFrom;
	
	public String location;
	
	public String accountCode;
	
	/**
	 * Metodo `from VO`
	 *
	 * @param vo
	 */
	public void fromVO(UseReportVO vo)
	{
		// id is not assigned here, so on a new instance it stays 0 until set elsewhere.
		this.postedAt 		 = vo.postedAt;
		this.view			 = vo.view;			
		this.action			 = vo.action;			
		this.actionParameters= vo.actionParameters;	
		this.elementName	 = vo.elementName;	
		this.navigateTo		 = vo.navigateTo;		
		this.navigateFrom	 = vo.navigateFrom;	
		this.location		 = vo.location;		
	}

	/**
	 * Metodo `from LC VO`
	 *
	 * @param vo
	 */
	public void fromLCVO(LCUseReportVO vo)
	{
		// Unlike fromVO, the id is taken over, so toLCVO on this object gives back the same id.
		this.id = vo.id;
		this.postedAt 		 = vo.postedAt;
		this.view			 = vo.view;			
		this.action			 = vo.action;			
		this.actionParameters= vo.actionParameters;	
		this.elementName	 = vo.elementName;	
		this.navigateTo		 = vo.navigateTo;		
		this.navigateFrom	 = vo.navigateFrom;	
		this.location		 = vo.location;		
	}
	
	/**
	 * Metodo `to LC VO`
	 *
	 * @return
	 */
	public LCUseReportVO toLCVO()
	{
		// A fresh object is returned on each call, so changing its fields does not touch this
		// report.
		LCUseReportVO vo=new LCUseReportVO();

		vo.id=this.id;

		vo.postedAt 		= this.postedAt;
		vo.view				= this.view;			
		vo.action			= this.action;			
		vo.actionParameters	= this.actionParameters;	
		vo.elementName		= this.elementName;	
		vo.navigateTo		= this.navigateTo;		
		vo.navigateFrom		= this.navigateFrom;	
		vo.location			= this.location;	

		return vo;
	}
	
}
