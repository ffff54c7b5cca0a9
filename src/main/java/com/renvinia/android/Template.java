/*
 * Holds what identifies and styles one display template: its ID, name, stylesheet file names,
 * backdrop resource, dark flag and a name passed as an XSL parameter. Everything is fixed at
 * construction except the force-fixed-backdrop flag, which starts false because the constructor
 * never sets it.
 */
package com.renvinia.android;

public class Template
	{
	private int mID;
	private String mDisplayName;
	private String mXSLFileName;
	private String mCSSFileName;
	private int mStaticBackdropResID;
	private boolean mIsDarkTemplate;
	private String mXslParameterTemplateName;
	/**
	 * This is the only mutable field. Templates are shared static instances such as
	 * TemplateProvider.CLEAR_DARK, so setting it on one changes it for every user of that
	 * instance.
	 */
	private boolean mForceFixedBackdrop;
	
	public Template(int pID, String pDisplayName, String pXSLFileName, String pCSSFileName, int pStaticBackdropResID, boolean pIsDarkTemplate, String pXslParameterTemplateName)
		{
		mID = pID;
		mDisplayName = pDisplayName;
		mXSLFileName = pXSLFileName;
		mCSSFileName = pCSSFileName;
		mStaticBackdropResID = pStaticBackdropResID;
		mIsDarkTemplate = pIsDarkTemplate;
		mXslParameterTemplateName = pXslParameterTemplateName;
		}
	
	public String getXslParameterTemplateName()
		{
		return mXslParameterTemplateName;
		}

	public int getStaticBackdropResID()
		{
		return (mStaticBackdropResID);
		}
	
	public String getCSSFileName()
		{
		return (mCSSFileName);
		}
	
	public String getXSLFileName()
		{
		return (mXSLFileName);
		}
	
	public int getID()
		{
		return (mID);
		}
	
	public String getDisplayName()
		{
		return (mDisplayName);
		}

	public boolean isDarkTemplate()
		{
		return (mIsDarkTemplate);
		}

	public void setForceFixedBackdrop(boolean pForceFixedBackdrop)
		{
		mForceFixedBackdrop = pForceFixedBackdrop;
		}
	
	public boolean isForceFixedBackdrop()
		{
		return (mForceFixedBackdrop);
		}
	}
