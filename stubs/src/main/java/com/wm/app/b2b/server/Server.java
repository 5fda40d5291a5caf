// Stand-in host server's start: reads the settings, runs the package's startup services from its
// manifest, invokes each folder:service given, in turn, with a pipeline read from the IData XML
// file that follows it (a name ending in .xml; else an empty pipeline), prints each resulting
// pipeline as IData XML on standard output, and runs the shutdown services.
// Usage: Server folder:service [input.xml] [folder:service [input.xml] ...]
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Server {
    private static boolean started;
    private static IData manifest;

    /** The host's package folders, under packages/ in its home folder. */
    public static class Resources {
        public File getPackageDir(String packageName) {
            return Settings.home("packages", packageName);
        }

        public File getPackageConfigDir(String packageName) {
            return Settings.home("packages", packageName, "config");
        }
    }

    public static Resources getResources() {
        return new Resources();
    }

    /** The package manifest (manifest.v3 on the class path), read once. */
    static synchronized IData manifest() throws Exception {
        if (manifest == null)
            try (InputStream in = Server.class.getClassLoader().getResourceAsStream("manifest.v3")) {
                manifest = new IDataXMLCoder().decode(in);
            }
        return manifest;
    }

    private static void runServices(String kind) throws Exception {
        IDataCursor c = manifest().getCursor();
        String[] services = (String[]) IDataUtil.get(c, kind);
        for (String service : services == null ? new String[0] : services) {
            try {
                Service.doInvoke(NSName.create(service), IDataFactory.create());
            } catch (ServiceException e) {
                System.err.println(kind + " " + service + " failed: " + e.getCause());
            }
        }
    }

    public static synchronized void startup() throws Exception {
        if (started) return;
        started = true;
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
            Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%p %c: %m%n"), ConsoleAppender.SYSTEM_ERR));
        runServices("startup_services");
    }

    public static synchronized void shutdown() throws Exception {
        if (!started) return;
        started = false;
        runServices("shutdown_services");
    }

    public static void main(String[] args) throws Exception {
        // What the services print goes to standard error, leaving standard output to the pipelines.
        PrintStream out = System.out;
        System.setOut(System.err);
        startup();
        try {
            for (int i = 0; i < args.length; i++) {
                String service = args[i];
                boolean input = i + 1 < args.length && args[i + 1].endsWith(".xml");
                IData pipeline = input ? new IDataXMLCoder().readFromFile(new File(args[++i])) : IDataFactory.create();
                try {
                    Service.doInvoke(NSName.create(service), pipeline);
                } finally {
                    new IDataXMLCoder().encode(out, pipeline);
                }
            }
        } finally {
            shutdown();
        }
    }
}
