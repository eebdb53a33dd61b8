/*
 * Waits a configured delay and then retransforms already loaded classes whose slash-separated
 * names match entries of a lazy list, skipping any on the exclusion lists kept in
 * EgClassFileTransformer. The run method classifies each lazy entry once into a Category, then
 * passes every loaded modifiable class through isRetransformRequired, whose check methods filter
 * matches against excludeClassList, excludePackageList and excludePatternList. A transformer is
 * registered only for the span of the retransform loop and removed afterwards. Nothing happens
 * when the list is null or empty or when retransformation is not supported.
 */
package com.eg.agent;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Hashtable;

public class LazyInstrumentationThread extends Thread {

	private Instrumentation instrumentation;
	private ArrayList lazyList = null;
	private boolean isRetransSupported;
	/**
	 * Match modes derived from the slashes around a lazy entry, as listed in run.
	 */
	private enum Category { A, B, C, D};
	
	public LazyInstrumentationThread(Instrumentation instrumentation, boolean isRetransSupported,ArrayList lazyList){
		this.instrumentation = instrumentation;
		this.lazyList = lazyList;
		this.isRetransSupported = isRetransSupported;
		setName("eG JTM Lazy Retransform");
		// As a daemon the thread does not keep the JVM alive during its delay or its retransform
		// loop.
		setDaemon(true);
	}
	
	public void run(){
		if(lazyList != null && lazyList.size() != 0 ){
			if(isRetransSupported){
			  boolean checkExcludeFlag = false;
			  JTMLog.logger.info("PropsManager.lazyTimeInseconds :"+PropsManager.lazyTimeInseconds);  
			  try{
				  // A lazy time of 30 seconds gives a 30000 ms pause before any class is examined.
				  long sleepTime = PropsManager.lazyTimeInseconds * 1000;
				  Thread.sleep(sleepTime);
				  JTMLog.debugLogger.info("R  E  T  R  A  N  S  F  O  R  M  Starting now !!!");
				  JTMLog.debugLogger.info("lazyList :"+lazyList);
				  
				  Hashtable  categoryTable = new Hashtable();
				  for(int k=0; k<lazyList.size(); k++){
					  String thisName = (String)lazyList.get(k);
					  int length = thisName.length();
					  boolean firstSlash = false;
					  boolean lastSlash = false;
					  // A: leading and trailing slash -> contains, B: leading slash -> endsWith,
					  // C: trailing slash -> startsWith, D: no slash -> equals
					  Category category = Category.D; 
					  // Each entry must be non-empty, since its first and last characters are
					  // read. For example "/util/" is A, "/Map" is B, "com/eg/" is C and
					  // "com/eg/Foo" is D.
					  char  firstChar = thisName.charAt(0);
					  char  lastChar  = thisName.charAt(length - 1);
					  if(firstChar == '/' ) firstSlash = true;
					  if(lastChar == '/') lastSlash = true;
					  if(firstSlash && lastSlash ) category = Category.A;
					  else if(firstSlash) category = Category.B;
					  else if(lastSlash) category = Category.C;
					  else category = Category.D;
					  if(category!=null) categoryTable.put(thisName,category);
				  }
					  
				  // Class.getName gives dotted names, which isRetransformRequired converts to
				  // slashes before matching them against the lazy entries.
				  Class[] classes = instrumentation.getAllLoadedClasses();
				  ArrayList classList = new ArrayList();
				  for(int i=0; i<classes.length; i++){
					 if(instrumentation.isModifiableClass(classes[i])){
					    String className = classes[i].getName();
					    boolean needToAdd = false;
					    needToAdd = isRetransformRequired(className,categoryTable);
					    if(needToAdd){
					      JTMLog.debugLogger.info(" className  ==>"+className);
					      classList.add(classes[i]);
					    }
					 }
			      }	  
			     JTMLog.debugLogger.info(" No.Of Classes :"+classList.size() + "  isRetransSupported :"+isRetransSupported);
			     JTMLog.debugLogger.info(" Retransform the Following classes only :"+classList);
			     
			     if(classList.size() > 0 ){
				   // Built with checkExcludeFlag false, since the exclusion lists were already
				   // applied when choosing classList.
				   EgClassFileTransformer lazyTransformer  = new EgClassFileTransformer(checkExcludeFlag);
				   // The true flag registers it as retransformation-capable, which
				   // retransformClasses needs in order to call it.
				   instrumentation.addTransformer(lazyTransformer,true);
				   int success = 0;
				   ArrayList failList = new ArrayList();
				   for(int k=0; k<classList.size(); k++){
					   // Retransforming one class per call means a failure on one class, caught as
					   // Throwable, is logged and recorded in failList without stopping the rest;
					   // with the 20 ms pause, 500 classes take at least 10 seconds.
					   Class[] workaround = new Class[1];
					   workaround[0] = (Class)classList.get(k);
					   try{
							Thread.sleep(20);
							JTMLog.debugLogger.info("Retranforming the Class - "+workaround[0].getName());
							instrumentation.retransformClasses(workaround);
							success++;
						}catch(Throwable t){
					    	JTMLog.debugLogger.error("Error while performing retransformation",t);
					    	failList.add(workaround[0].getName());
						}
				   }
				   // Removing the transformer stops it from acting on classes loaded or
				   // retransformed later.
				   instrumentation.removeTransformer(lazyTransformer);
				   JTMLog.debugLogger.info("Transformer is successfully removed!");
			   
				   if(success > 0 ){
					  JTMLog.debugLogger.info("Total no.of classes retransformed successfully :"+success);
				   }
				   if(failList.size() > 0 ){
					  JTMLog.debugLogger.info("Total no.of failed retransformed classes :"+failList.size());
					  JTMLog.debugLogger.info("List of failed classes :"+failList);
				   }
			     }
		      }catch(Exception e){
		    	  JTMLog.debugLogger.error("Error in LazyInstrumentationThread",e);
		      }
			}//if RetransSupported
		}
	}//end of run methods
	
	
	/**
	 * Scans lazy entries in list order and stops at the first match, whose category decides the
	 * exclusion checks: D entries are checked only against excluded class names, the others also
	 * against excluded packages and patterns. For example "java/util/Map" matches "/util/" (A) and
	 * is then dropped if "java/util/" is an excluded package.
	 */
	private boolean isRetransformRequired(String className,Hashtable catTable){
		boolean result = false;
		if(className == null ) return result;
		
		String fullyQualifiedClassName = className.replace('.','/');
		boolean presentInLazyList = false;
		Category matchedCategory = null;
		
		for(int k=0; k<lazyList.size(); k++){
		    String lazyName = (String)lazyList.get(k);
			Category category = (Category)catTable.get(lazyName);
			switch(category){
			 // A class name never starts with '/', so an A entry, which does, can only be found
			 // inside the name, where its index is above 0.
			 case A : if(fullyQualifiedClassName.indexOf(lazyName) > 0) {
					   presentInLazyList = true;
					   matchedCategory =category;
				     }
                     break;
			 case B : if(fullyQualifiedClassName.endsWith(lazyName) ) {
				      presentInLazyList = true;
				      matchedCategory =category;
			          }
				      break;
			 case C : if(fullyQualifiedClassName.startsWith(lazyName)) {
				       presentInLazyList = true;
				       matchedCategory =category;
			          }
				     break;
			 case D : if(fullyQualifiedClassName.equals(lazyName)) {
				       presentInLazyList = true;
				       matchedCategory =category;
			          }
				     break;
			}
			if(presentInLazyList ) break;
		}	
		
		if(presentInLazyList ){
			result = true;
			if(matchedCategory == Category.D){
			   boolean isPresent = checkClasses(fullyQualifiedClassName);
			   if(isPresent) result = false;
			}else{
				 boolean isPresentInClass = checkClasses(fullyQualifiedClassName);
				 if(isPresentInClass) result = false;
				 
				 if(result){
				    boolean isPresentInPackage = checkPackages(fullyQualifiedClassName);
				    if(isPresentInPackage)  result = false;
				 }
				 
				 if(result){
					 boolean isPresentInPattern = checkPatterns(fullyQualifiedClassName);
					 if(isPresentInPattern)  result = false;
				 }
			}
		}
		return result;
	}
	
	
	private boolean checkPatterns(String className){
		boolean isPresent = false;
		int len = EgClassFileTransformer.excludePatternList.size();
		for(int k=0; k<len; k++){
			String pkgname = EgClassFileTransformer.excludePatternList.get(k);
			// A pattern matches at the start of the name or right after any slash, so "proxy"
			// matches both "proxy/X" and "com/sun/proxy/$Proxy1".
			if(className.startsWith(pkgname) || className.indexOf("/"+pkgname) > 0 ){
				isPresent = true;
				break;
			}
		}
		return isPresent;
	}
	
	private boolean checkPackages(String className){
		boolean isPresent = false;
		for(int i=0; i<EgClassFileTransformer.excludePackageList.size(); i++){
			String exPackageName = EgClassFileTransformer.excludePackageList.get(i);
			if(className.startsWith(exPackageName)){
				isPresent = true;
				break;
			}
		}
		return isPresent;
	}
	
	/**
	 * Exact match against excluded class names in slash form.
	 */
	private boolean checkClasses(String className){
		boolean isPresent = false;
		if(EgClassFileTransformer.excludeClassList.contains(className)){
			isPresent = true;
		}
		return isPresent;
	}
	
	 
}
