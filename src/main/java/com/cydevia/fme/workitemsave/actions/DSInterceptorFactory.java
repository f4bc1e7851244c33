/*
 * Wraps the data service on top of the interceptor stack in a proxy whose SaveHandler runs hook
 * scripts around work item saves.
 */
package com.cydevia.fme.workitemsave.actions;

import com.cydevia.platform.persistence.IDataService;

import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.hivemind.InterceptorStack;
import org.apache.hivemind.ServiceInterceptorFactory;
import org.apache.hivemind.internal.Module;

public class DSInterceptorFactory implements ServiceInterceptorFactory {

	@Override
	public void createInterceptor(InterceptorStack stack, Module module, @SuppressWarnings("rawtypes") List parameters) {
		
		IDataService ds = (IDataService)stack.peek();
		
		// The proxy exposes only IDataService and sends every call to a SaveHandler holding the
		// peeked service.
		Object dsProxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IDataService.class}, new SaveHandler(ds));
		
		stack.push(dsProxy);

	}

}
