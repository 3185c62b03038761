package com.ixravio.careaware.ibus.core.osgi;

import com.ixravio.careaware.ibus.core.bind.CustomLoader;

import java.util.Arrays;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for the core bundle
 *
 */
public class CoreActivator implements BundleActivator {

    /**
     * {@inheritDoc}
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {

        /*
         * Hand the platform bundles to the class loader.
         */
        CustomLoader.Advanced.setPlatformBundles(Arrays.asList(context.getBundles()));
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
    }
}
