package com.eg.agent;

import com.eg.jtm.PropsManager;
import com.eg.jtm.StartServer;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

/**
 * Java agent entry point. It finds the home folder, then sets up the transformer and server thread
 * on 1.5 and later runtimes.
 */
public class Agent {	

	private static String jtmJarName= "eg_jtm.jar";
	private static String jtmHome = null;
	
	static{
		// This stays null when the class loader is not a URLClassLoader, and premain then falls
		// back to the class path and to the jar that Agent was loaded from.
		jtmHome = getJtmHomeFolder();		
	}
	
	private Agent(Instrumentation instrumentation) {
	}
	
	
	public static void premain(String agentArgs, Instrumentation inst)  {
		if(jtmHome == null || jtmHome.length() ==0 ){
			jtmHome = getJTMInstallDirectory();
		}
		if(jtmHome != null && jtmHome.length() > 0 ){
			String version = System.getProperty("java.version");
			
			System.out.println(new Date() +" [eG JTM  - Java version is :" +version);
			System.out.println(new Date() +" [eG JTM  - HomeFolder is   :" +jtmHome);
			// For "1.6.0_45" the second token is "6"; a first token other than "1", as in
			// "17.0.15" or "21", is the major version itself. A "1.x" version with fewer than three
			// tokens leads to the exit below, and values under 5 install nothing.
			StringTokenizer versionTokenizer = new StringTokenizer(version, ".");
			int count = versionTokenizer.countTokens();
			String firstToken = versionTokenizer.nextToken();
			if(count >2 || !firstToken.equals("1")){
				String majorVersion = firstToken.equals("1") ? versionTokenizer.nextToken() : firstToken.split("[^0-9]")[0];
				try{ 
					int majorValue = Integer.parseInt(majorVersion);
					if(majorValue >= 5 ){
						 boolean isAbove6 = false;
						// Only 6 and later get the bootstrap append; 5 gets the transformer alone.
						if(majorValue >= 6 ){
							isAbove6 = true;
							boolean isAppend = appendJarToBootstrapClassLoader(jtmHome,inst,jtmJarName);
							if(isAppend){
							   System.out.println(new Date() + " JTM jar file is added to BootstrapClassLoader successfully !!!");
							}
						}
						PropsManager.EG_JTM_HOME = jtmHome;
						StartServer.startThread();
						new EgClassFileTransformer(inst,isAbove6,true); 
					}
				}catch(Exception e){
					System.out.println(" eG Java Transaction Monitor supports from 1.5 onwards. Exiting..."+e);
					System.exit(0);
				}
			}else{
			   System.out.println("-javaagent:<< ...path of "+jtmJarName+" >> is not configured properly. Exiting ...");
			   System.exit(0);
			}
	     }else{
		       System.out.println(" Cannot find the JTM Home Folder..");
	     }
	}
	
	private static boolean appendJarToBootstrapClassLoader(String jtmHome,Instrumentation instrumentation,String jarName){
		boolean result = false;
		File egNewJtmFile = new File(jtmHome+"/"+jarName);
		JarFile newJtmJarFile = null;
		try{
			 // A missing or unreadable jar returns false and startup still continues.
			 newJtmJarFile = new JarFile(egNewJtmFile);
			 instrumentation.appendToBootstrapClassLoaderSearch(newJtmJarFile);
			 result = true;
		}catch(IOException e){
			System.out.println("Exception while adding jar file to bootstrap classloader ...");
			e.printStackTrace();
		}
		return result;
	}
	
	// Derives the home folder from the agent jar found on the loading class loader's URLs
	private static String getJtmHomeFolder(){
		 String jtmFolder = null;
		 ClassLoader classLoader = Agent.class.getClassLoader();
		 if(classLoader instanceof URLClassLoader){
			URL[] urls = ((URLClassLoader)classLoader).getURLs();
			JarFile agentJarFile = null;
			for(int i=0; i< urls.length; i++){
				String fileName = urls[i].getFile();
				if(fileName != null && fileName.endsWith(jtmJarName)){
					try{
						agentJarFile = new JarFile(fileName);
						String name = agentJarFile.getName();
						// Cuts off the jar name and the separator before it, so
						// "/opt/jtm/eg_jtm.jar" gives "/opt/jtm". The first readable match wins.
						jtmFolder = name.substring(0, name.indexOf(jtmJarName)-1);
						System.setProperty("EG_JTM_HOME", jtmFolder);
					    break;
					}catch(IOException e){
						e.printStackTrace();
					}finally{
						if(agentJarFile != null){
							try{
							     agentJarFile.close();
							}catch(IOException e){
							}
						}
					}
				}
			}
		 }
		 return jtmFolder;
	}
	
	/**
	 * The last class path entry is tried first. Otherwise the first entry containing the jar name
	 * is used. From Java 9 on the agent jar is not on java.class.path, so the jar that Agent was
	 * loaded from is tried last. The result is null when none matches or on error.
	 */
	private static String getJTMInstallDirectory() {         
         try {
             String systemClassPath = System.getProperty("java.class.path");
             String agentInstallEntry = systemClassPath.substring(systemClassPath
                     .lastIndexOf(File.pathSeparator) + 1);
             if (!agentInstallEntry.contains(jtmJarName)) {
                 StringTokenizer tokenizer = new StringTokenizer(systemClassPath, File.pathSeparator);                 
                 while (tokenizer.hasMoreTokens()) {
                     String cpEntry = tokenizer.nextToken();
                     if (cpEntry.contains(jtmJarName)) {
                         return getInstallDirPath(cpEntry);
                     }
                 }      
                 String codeSourceEntry = new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
                 return codeSourceEntry.endsWith(jtmJarName) ? getInstallDirPath(codeSourceEntry) : null;
             }                          
             return getInstallDirPath(agentInstallEntry);                   
         } catch (Exception e) {
        	
             e.printStackTrace();
             return null;
         }
     }
     
     /**
      * A bare "eg_jtm.jar" has no parent and yields null, as does a path that does not exist.
      */
     private static String getInstallDirPath(String agentInstallEntry) {
         if (new File(agentInstallEntry).exists()) {
             File agentInstallDir = new File(agentInstallEntry).getParentFile();
             if (agentInstallDir != null) {
                 try {
                     String jtmHome = agentInstallDir.getCanonicalPath();
                     System.setProperty("EG_JTM_HOME", jtmHome);
                     return jtmHome;
                 } catch (IOException e) {                      
                     return null;
                 }
             }
         }
         return null;
     }

}
