package com.cydevia.fme.workitemsave.actions;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.scripting.IScriptEngineBuilder;
import com.cydevia.alm.tracker.scripting.IScriptEngineService;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.commons.io.FileUtils;

/**
 * Intercepts IDataService.save(IWorkItem) to run pre-save and post-save hook scripts around the
 * delegate save. All other calls go straight to the wrapped service.
 */
public class SaveHandler implements InvocationHandler {

	static private final Logger LOG = Logger.getLogger(SaveHandler.class);
	
	private IDataService ds;
	
	/**
	 * Threads currently inside saveWorkItem, guarded by its own monitor. A thread appears twice
	 * while it is nested in its own save.
	 */
	private ArrayList<Thread> currentactivethreads = new ArrayList<Thread>();
	
	private final static String JAVASCRIPT_SUFFIX = ".js";
	private final static String GROOVY_SUFFIX = ".gy";
	
	public SaveHandler (IDataService ds) {
	
		this.ds = ds;
		
		LOG.info("Loaded, script directory is '" + getWorkitemScriptFolder() + "'");

	}
	
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only the single-argument save of an IWorkItem is hooked. Every other method, including
        // other save overloads, is delegated unchanged.
        if (method.getName().equals("save") && args.length == 1 && args[0] instanceof IWorkItem) {
            return saveWorkItem((IWorkItem)args[0]);
        } else {
            return invokeDelegate(ds, method, args);
        }
    }

    private Object saveWorkItem(IWorkItem wi) throws Throwable {

    	try {
    		
    		String workitemid = "unknown";
    		if (wi.getId()!=null && wi.getId().toString()!=null) {
    			workitemid = wi.getId().toString();
    		}
    		
    		LOG.info("SaveHandler instance " + this.hashCode() + " is called from thread with id " + Thread.currentThread().hashCode() + " for workitem with id " + workitemid);
    		
    		/*
    		 * if this thread is calling this method twice, it will be hold with an 
    		 * endless loop. To catch this, we check if this thread already is calling 
    		 */
    		
    		synchronized (currentactivethreads) {
	    		// The thread is added even when recursion is detected, so the single removal in
	    		// the finally block balances every call.
	    		boolean threadrecursion = currentactivethreads.contains(Thread.currentThread());
	    		currentactivethreads.add(Thread.currentThread());
	    		if (threadrecursion) {
	    			throw new ThreadinRecursionException ();
	    		}
    		}
    
    		String typeid;
    		String projectid;
    		
    		try {
	    		// Any failure reading the type or project skips all hooks. The item is then saved
	    		// plainly by the handler below.
	    		typeid = wi.getType().getId();
	    		projectid = wi.getProject().getId();
	
    		} catch (Exception e) {
    			throw new WorkItemProjectorTypeUndefined ();
    		}
    		
    	
    		LOG.info("Save request for workitem with type '" + typeid + "' in project '" + projectid + "'. Look for hook scripts.");
    		
    		ArrayList<String> script_paths = new ArrayList<String>();
    		
    		// Builds four name prefixes, most specific first. The variable is reset on each pass,
    		// so i==1 gives only the type prefix and i==3 the empty one. For project "p1" and type
    		// "task": "p1-task-", "task-", "p1-", "".
    		for (int i=0; i<=3; i++) {
    			
    			/* 
    			 * search for scripts in this priority
    			 * 1. script with name <project.id>-<type.id>-<scriptname> 
    			 * 2. script with name <type.id>-<scriptname> 
    			 * 3. script with name <project.id>-<scriptname>
    			 * 4. script with name <scriptname>
    			 * example: For post save scripts it is 
    			 * 1. <project.id>-<type.id>-post-save.js 
    			 * 2. <type.id>-post-save.js
    			 * 3. <project.id>-post-save.js
    			 * 4. post-save.js
    			 * we not concatenate the postfix directly here because we need to search 
    			 * first for projectid-typeid-script.js for project and type bound scripts
    			 * then for typeid-script.js for type bound scripts
    			 * and then for projectid-script.js for project bound scripts
    			 * and at last script.js.
    			 * Instead we append the postfix later. 
    			 */
    			
    			String current_script_path = "";
    			
    			if (i==0) {
    				current_script_path = projectid + "-" + typeid + "-"; 
    			}
    			if (i==1) {
    				current_script_path += typeid + "-";
    			}
    			if (i==2) {
    				current_script_path = projectid + "-";
    			}
    			
    			script_paths.add(current_script_path);

    		}
    		
    		/*
    		 * search and execute the pre-save script
    		 */
    		File presavescript = lookForExistingScript(script_paths, "pre-save");
	    	// A non-empty pre-save return value throws HookScriptStopReturnValue, so the delegate
	    	// save below never runs.
	    	if (presavescript!=null) {
	        	LOG.info("Run Pre-Hook script '" + presavescript.getName() + "'");
	    		runHookScript (presavescript, wi);
	    	} else {
	    		LOG.info("No Pre-Hook script found.");
	    	}
	      	
	    	/*
	    	 * call the original save method of the data service
	    	 */
	    	try {
	    		// Wrapped so the generic Exception handler below does not save a second time; the
	    		// cause is rethrown unchanged.
	    		this.ds.save(wi);
	    	}
	    	catch (Exception e) {
	    		throw new DataServiceSaveError(e);
	    	}
    		
	    	/*
	    	 * search and execute the post-save script
	    	 */
	    	try {
	    		// The item is already saved here, so a stop value from the post-save script is
	    		// ignored, and a script or include error is only logged.
	    		File postsavescript = lookForExistingScript(script_paths, "post-save");
	    		if (postsavescript!=null) {
	    			LOG.info("Run Post-Hook script '" + postsavescript.getName() + "'");
	    			runHookScript (postsavescript, wi);
	    		} else {
	    			LOG.info("No Post-Hook script found");
	    		}
	    	} catch (HookScriptStopReturnValue e) {	    	
	    	} catch (ScriptException | IncludeScriptFileNotFoundException | IncludeStackOverflowError e) {
	    		LOG.error("The workitem is saved, but the post-save script failed: " + e.getMessage());
	    	}
    	
    	
    	/*
    	 * exception handling
    	 */
    	} catch (IncludeStackOverflowError e) {
    		String errormessage = "The workitem is not saved because there is an endless lopp while including an other script. The most common reason is, that one script includes one other which includes the first again: " + e.getMessage();
    		LOG.error(errormessage);
    		throw new UserFriendlyRuntimeException(errormessage);
    	} catch ( IncludeScriptFileNotFoundException e) {
    		String errormessage = "The workitem is not saved because an file to include within a script could not be found: " + e.getMessage();
    		LOG.error(errormessage);
    		throw new UserFriendlyRuntimeException(errormessage);
    	} catch (ScriptException e) {
    		LOG.error("Error in Hook-Script: " + e.toString());
    		String errormessage = "The workitem is not saved because there was an error in the script: " + e.getMessage() + " (" + e.getClass() + ")";
    		throw new UserFriendlyRuntimeException(errormessage);
    	} catch (WorkItemProjectorTypeUndefined e) {
    		LOG.info("Could not determine project or type of the workitem. No hook script is called, just save the workitem.");
    		// This save and the other fallback saves run outside the try block, so their
    		// exceptions reach the caller; the finally block still runs.
    		this.ds.save(wi);
    	} catch (HookScriptStopReturnValue e) {
    		LOG.info("Avoided saving of workitem because of a return value of the pre hook script: '"+e.getMessage());
    		throw new UserFriendlyRuntimeException(e.getMessage());
    	} catch (DataServiceSaveError e) {
    		LOG.error("The original method save() of the DataService has thrown an error (" + e.getCause().getMessage() + "). We don't do anything here and let cydevia handle the error.");
    		throw e.getCause();
    	} catch (ThreadinRecursionException e) {
    		LOG.info("This thread is calling the save() method of DataService again (typically for post-save). Call the normal save() method without hooks to avoid endless loop.");
    		// Reached when a script saves on the same thread, for example a post-save script
    		// saving the item again. Saving without hooks prevents endless nesting.
    		this.ds.save(wi);
    	} catch (Exception e) {
    		LOG.error("There was an unhandled error within the plugin (see Details below). Call the normal save() method of the DataService to provide a normal behaviour.\n" + e.toString());
    		this.ds.save(wi);    	
    	} finally {
	    		// ArrayList.remove drops one occurrence, so a nested call leaves the outer call's
	    		// entry in place.
	    		synchronized (currentactivethreads) {
	    			currentactivethreads.remove(Thread.currentThread());
	    		}
    		LOG.info("End of SaveHandler.");
    	}
    	// The result is always null, even when the delegate save returns a value.
    	return null;
    }

    /**
     * Expands "#include <name>" directives by plain text replacement, pass after pass, because
     * included files may contain includes of their own. The loop ends after the first pass that
     * replaces nothing. More than 100 passes, counting that final pass, raise
     * IncludeStackOverflowError.
     */
    private String getScriptFileContentsWithIncludes(File scriptfile) throws IOException, IncludeScriptFileNotFoundException,IncludeStackOverflowError {
    	
    	String scriptcontent = FileUtils.readFileToString(scriptfile);

    	Pattern includePattern = Pattern.compile("#include\\s+\\S+");

    	int replacementsdone;
    	int recursiondeepth = 0;

    	/*
    	 * loops until all includes are replaced on the first level
    	 * => we have replacements made from this pass
    	 * also new ones can be found. So replace them to. 
    	 * If could happen that this loop never ends because 
    	 * there can be an include loop between two or more files.
    	 * => So we limit it to 100 loops
    	 */
    	
    	do {

    		recursiondeepth++;
    		if (recursiondeepth>100) {
    			throw new IncludeStackOverflowError ("Include recursion limit reached, maybe there is an include loop in the script");
    		}
    		       
        	Matcher includesmatcher = includePattern.matcher(scriptcontent);
        	
        	replacementsdone=0;

        	while (includesmatcher.find()) {
        		
        		String includefilename = includesmatcher.group(); 
        		includefilename = includefilename.replaceAll("#include\\s+", "");
        		
        		// The folder path already ends in "/", so the name is appended directly and is
        		// resolved relative to the workitem script folder.
        		File includefile = new File (getWorkitemScriptFolder() + includefilename);
        		
        		if (!includefile.exists()) {
        			throw new IncludeScriptFileNotFoundException ("Script file to include '" + includefile.getName() + "' doesn't exist."); 	
        		}
        		
        		String filecontent = FileUtils.readFileToString(includefile);
        		replacementsdone++;
        		// Replaces every copy of this directive text, so a file included twice in one pass
        		// is inserted at every spot.
        		scriptcontent = scriptcontent.replace(includesmatcher.group(), filecontent);
        	}
        	
        	
    	
    	} while (replacementsdone>0);
    	
        return scriptcontent;
    }
    
    private void putObjectstoScriptEngine (ScriptEngine se) {
    	/*
    	 * get the tracker service
    	 */
    	ITrackerService trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
		se.put("trackerService", trackerService);
		
		/*
		 * make logging avaible to the scripts
		 */
		se.put("cydeviaLog", LOG);
    }
    
    private void runHookScript (File scriptfile, IWorkItem wi) throws IOException, IncludeScriptFileNotFoundException, IncludeStackOverflowError, ScriptException, HookScriptStopReturnValue {
  	  	
    	ScriptEngine se = getScriptEngineForFile(scriptfile);
    	putObjectstoScriptEngine (se);
    	
      	/*
    	 * handover the workitem object to the script, so it can be read and changed.
    	 * the changes are saved automatically later.
    	 */
    	se.put("workItem", wi);
      	
    	/*
    	 * run the script on the file with enabled include function
    	 */
    	String scriptcontent = getScriptFileContentsWithIncludes (scriptfile);
    	// The value of the script's last expression decides the outcome. A null value or an empty
    	// string lets the save proceed.
    	Object returnvalue = se.eval(scriptcontent) ;
    	
    	/*
    	 * evaluate the return value of the script
    	 * if it is empty, then all is as desired. 
    	 * if is is set, the script want to stop the action and wants to deliver a small
    	 * message to the user ("Workitem was not saved because ..."). Throw an exception and 
    	 * handle it in calling function.
    	 */
    	if (returnvalue!=null) {
        	if (!returnvalue.toString().isEmpty()) {
        		throw new HookScriptStopReturnValue (returnvalue.toString());
        	}
    	}
    }
    
	private ScriptEngine getScriptEngineForFile(File file) {
    	IScriptEngineBuilder scriptEngineBuilder = ((IScriptEngineService)PlatformContext.getPlatform().lookupService(IScriptEngineService.class)).engine();
    	// The suffix check ignores case. lookForExistingScript only ever returns lowercase ".js"
    	// or ".gy" names, so an engine is always found for them.
    	String lowerCaseFileName = file.getName().toLowerCase();
    	if (lowerCaseFileName.endsWith(JAVASCRIPT_SUFFIX)) {
    		return scriptEngineBuilder.byName("js").create();
    	}
    	else if (lowerCaseFileName.endsWith(GROOVY_SUFFIX)) {
    		return scriptEngineBuilder.byName("groovy").create();
    	}
    	else {
    		throw new RuntimeException("Failed to get a script engine for file: " + file);		
    	}
    }
    
    /*
     * returns the first script that is found in the folder.
     * search in the order of the list script_paths.
     * 
     * will be called by pre and post saveing events.
     * 
     * Example: 
     * postfix = post-save
     * scripts_paths = <project>-<type>-, <type>-, <project>-, (empty)
     * 
     * Search for:
     * 		<project>-<type>-post-save.js <project>-<type>-post-save.gy 
     * 		<type>-post-save.js <type>-post-save.gy 	  
     * 		<project>-post-save.js <project>-post-save.gy
     * 		post-save.js post-save.gy

     */
    
    private File lookForExistingScript(ArrayList<String> script_paths, String suffix) {
	  	
      	// Within each prefix, a ".js" file takes precedence over a ".gy" file.
      	for (String script_path : script_paths) {
  			
      		String script_filepath_js = script_path + suffix + JAVASCRIPT_SUFFIX;
  			File scriptfile_js = new File (getWorkitemScriptFolder(), script_filepath_js);
  			if (scriptfile_js.exists()) {
  				return scriptfile_js;
  			}
  			
      		String script_filepath_gy = script_path + suffix + GROOVY_SUFFIX;
  			File scriptfile_gy = new File (getWorkitemScriptFolder(), script_filepath_gy);
  			if (scriptfile_gy.exists()) {
  				return scriptfile_gy;
  			}
  					
      	} // loop script paths to search for
      	
      	return null;
    }

    private Object invokeDelegate(IDataService service, Method method, Object[] args) throws IllegalAccessException, Throwable {
        try {
            return method.invoke(service, args);
        }
        catch (IllegalArgumentException e) {
            LOG.error("Internal error.", e);
            throw e;
        }
        catch (IllegalAccessException e) {
            LOG.error("Internal error.", e);
            throw e;
        }
        catch (InvocationTargetException e) {
            // Unwrapped so callers see the delegate's own exception rather than the reflection
            // wrapper.
            throw e.getCause();
        }
    }
    private static String getScriptFolder() {
        // Resolved from the com.cydevia.home system property on each call, so the folder follows
        // any change to it.
        return System.getProperty("com.cydevia.home") + "/../scripts/";
    }
    private static String getWorkitemScriptFolder() {
        return getScriptFolder() + "/workitemsave/";
    }
}
