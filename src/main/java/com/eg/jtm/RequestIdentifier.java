/*
 * Builds a per-request call tree of MethodInfo nodes as instrumented methods start and end on one
 * thread. The constructor takes a holder node that is both root and cursor. onMethodStart adds a
 * child under the cursor and moves the cursor down to it. onMethodEnd either pops the cursor back
 * to the parent or detaches the finished node when it is filtered out, so starts and ends must
 * arrive in matched pairs. POJO and SQL counters number the nodes, and together with the time
 * elapsed since the root method started they decide when RootTracer's per-thread blocks are
 * cleared.
 */
package com.eg.jtm;

import com.eg.agent.trace.RootTracer;

import java.util.List;
import java.util.Map;

public class RequestIdentifier {

	private MethodInfo rootMinfo = null;
	private MethodInfo currentMinfo = null;
	private String threadName;
	private int pojoInvokeCount = 0;
	private int sqlInvokeCount = 0;
	private long reqStartTime = -1;

	public RequestIdentifier(MethodInfo Minfo) {
		rootMinfo = Minfo;
		// Thread name plus numeric id, for example "main.1", so two threads with the same name
		// still give different strings.
		threadName = Thread.currentThread().getName() + "." + Thread.currentThread().getId();		
		setCurrentMinfo(Minfo);
	}

	public MethodInfo getRootMinfo() {
		
		// The holder passed to the constructor is not reported itself; child 0, the first method
		// started under it, is the request's real root.
		return (MethodInfo) rootMinfo.getChildMinfos().get(0);
	}

	public MethodInfo getCurrentMinfo() {
		return currentMinfo;
	}

	private void setCurrentMinfo(MethodInfo currMinfo) {
			currentMinfo = currMinfo;
	}

	public void onMethodStart(String methKey, long timeStamp, Map reqProps,String compType,List urlPatternsMatched,boolean isRootMethodInfo) {
		MethodInfo Minfo = null;
		
		if(isRootMethodInfo)
		 {
		 	
		 	Minfo = new MethodInfo(methKey,currentMinfo,urlPatternsMatched);
		 	// Only a root start sets the reference time that later non-root starts measure their
		 	// elapsed time against.
		 	reqStartTime = timeStamp;
		 	
		 }else
		 {
			
			Minfo = new MethodInfo(methKey,currentMinfo);
			
			long diffTime = timeStamp - reqStartTime;	
			
			// Example: root started at 1000 ms, this start is at 7000 ms and the limit is 5000, so
			// diff is 6000, which reaches the limit and clears the POJO block for this thread.
			if(diffTime >=PropsManager.getMaxTracePeriod())
			{
				RootTracer.pojoBlockLocal.remove();
				RootTracer.pojoBlockLocal.set(null);
			}
			
			
			if(compType.equals("POJO"))
			{
				// Counted at start, so POJO nodes are numbered 1, 2, 3 in start order; SQL nodes
				// are numbered in onMethodEnd instead.
				pojoInvokeCount++;
				Minfo.setLineNo(pojoInvokeCount);
				
				if(pojoInvokeCount >=PropsManager.getMaxTraceLines())
				{					
					RootTracer.pojoBlockLocal.remove();
					RootTracer.pojoBlockLocal.set(null);
				}
				
			}else if (compType.equals("SQL"))
			{
				// sqlInvokeCount grows only in onMethodEnd, for SQL nodes kept past the cutoff, so
				// this compares against completed SQL calls.
				if(sqlInvokeCount >= PropsManager.getMaxSQLTraceCount())
				{
					RootTracer.sqlBlockLocal.remove();
					RootTracer.sqlBlockLocal.set(null);
				}
			}
		 	
		 }
		Minfo.setStartTime(timeStamp);
		if (reqProps != null) {
			Minfo.setProperties(reqProps);
		}

		Minfo.setType(compType);		
		
		try {
			// A failure here is only logged; the cursor still moves to the new node, so the
			// matching onMethodEnd pops it.
			currentMinfo.addChildMinfo(Minfo);
		} catch (Exception e) {
			if(PropsManager.jtmDebugEnabled)
				JTMLog.debugLogger.error("EXception onMethodStart...",e);
		}

		setCurrentMinfo(Minfo);

	}

			
	private void removeCurrentMinfo(){
		
		// At the holder there is no parent, so nothing is popped or detached.
		if(currentMinfo.getParent() != null)
		{
			MethodInfo tempMinfo = currentMinfo;
			setCurrentMinfo(currentMinfo.getParent());
			// The cursor moves up first, then the finished node is detached from its parent, so it
			// and its subtree drop out of the tree.
			currentMinfo.removeChildMinfo(tempMinfo);
			tempMinfo = null;
			
		}
	}


	/**
	 * This method is called when a method exits
	 * 
	 * @param hasMethodFailed
	 *            A boolean indicating whether there was an exception detected
	 *            after the method returns
	 * @param timeStamp
	 *            The time at which the method exited
	 * @return boolean  
	 */
	public boolean onMethodEnd(boolean hasMethodFailed, long timeStamp) {

		
		String thisType = currentMinfo.getType();
		//In case of Unknown Method... remove this Unkown method 
		if(thisType != null && thisType.equalsIgnoreCase("unknown"))
		{
			// Unknown nodes are dropped before any end time is recorded.
			removeCurrentMinfo();				
			return true;
		}
		
		if (hasMethodFailed) {
			currentMinfo.setEndTime(timeStamp, true);			
		} else {
			currentMinfo.setEndTime(timeStamp, false);			
		}
		
		double thisExecutionTime = currentMinfo.getExecutionTime();
		currentMinfo.calculateExclusiveTime();
		
	//If the method's type is POJO or JNDI and executionTime of method is lesser than cutoff time,then remove this 
		if ((thisType.equals("POJO") || thisType.equals("JNDI")) 
										&& (thisExecutionTime < UPDManager.getMethExecCutOff()))
		{
			// Example: a POJO call of 2 ms with a 5 ms cutoff is removed from the tree instead of
			// being kept.
			removeCurrentMinfo();
			return true;
		}	
		
		boolean overLoadedMethod = false;		
		//this methodinfo is an overloaded one, if its type & methodindo is same as that of its parent.So remove this.		
		if (currentMinfo.getParent() != null) 
		{
			// A non-POJO node with the same type and method name as its parent is treated as a
			// repeat and removed, and only the parent is kept.
			if (!thisType.equals("POJO")) 
			{
				MethodInfo parentMethod = currentMinfo.getParent();
				String parentMethodType = parentMethod.getType();
				
				if (thisType.equals(parentMethodType)) 
				{
					if(currentMinfo.getMethodName().equals(parentMethod.getMethodName())){
						overLoadedMethod = true;
					}
				}
			}
		}

		if (overLoadedMethod) 
		{
			removeCurrentMinfo();
	
		}else if(thisType.equals("HTTP") || thisType.equals("WEBSERVICE"))
			{
				setCurrentMinfo(currentMinfo.getParent());
				
			}else 
				if(thisType.equals("SQL"))
				{
					if(PropsManager.isCutOffSql && (thisExecutionTime < UPDManager.getMethExecCutOff())){
						removeCurrentMinfo();
						
					}else{
						// Kept SQL nodes are numbered 1, 2, 3 in completion order.
						sqlInvokeCount++;
						currentMinfo.setLineNo(sqlInvokeCount);
						setCurrentMinfo(currentMinfo.getParent());
					}

				}else{
					setCurrentMinfo(currentMinfo.getParent());
				 }
		return true;

	}


	
	public String getThreadInfo() {

		return threadName;

	}

}
