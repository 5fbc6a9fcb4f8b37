/*
 * Registers the demo jobs by key and runs either all of them or those named on the command line,
 * clearing the shared data store, metadata cache, service registry and tracked bills before each
 * one.
 */
package kd.bos.ext.example;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The host's part: runs each job as the platform would call it, on the stand-in with demo
 * data. An argument such as J8 picks one job; none runs them all in order.
 */
public class Main {

    public static void main(String[] args) {
        // A LinkedHashMap keeps the put order, so a run with no arguments goes J1 to J19 in
        // sequence; keys match exactly, so j8 or an unknown key runs nothing.
        Map<String, Runnable> jobs = new LinkedHashMap<>();
        jobs.put("J1", FuncDemo::j1);
        jobs.put("J2", FuncDemo::j2);
        jobs.put("J3", ScmcDemo::j3);
        jobs.put("J4", ScmcDemo::j4);
        jobs.put("J5", ChangeModelDemo::j5);
        jobs.put("J6", ChangeModelDemo::j6);
        jobs.put("J7", ChangeModelDemo::j7);
        jobs.put("J8", ChangeModelDemo::j8);
        jobs.put("J9", ChangeModelDemo::j9);
        jobs.put("J10", ChangeModelDemo::j10);
        jobs.put("J11", ChangeModelDemo::j11);
        jobs.put("J12", ChangeModelDemo::j12);
        jobs.put("J13", ChangeModelDemo::j13);
        jobs.put("J14", ChangeModelDemo::j14);
        jobs.put("J15", ScmcDemo::j15);
        jobs.put("J16", ScmcDemo::j16);
        jobs.put("J17", ScmcDemo::j17);
        jobs.put("J18", TmcDemo::j18);
        jobs.put("J19", TmcDemo::j19);
        for (Map.Entry<String, Runnable> job : jobs.entrySet()) {
            if (args.length == 0 || Arrays.asList(args).contains(job.getKey())) {
                System.out.println("== " + job.getKey() + " ==");
                // Jobs save records with fixed ids and register services under the same names, so
                // without these resets one job's data would reach the next.
                DataStore.clear();
                EntityMetadataCache.clear();
                DispatchServiceHelper.clear();
                BFTrackerEngine.getExecutedBills().clear();
                job.getValue().run();
                System.out.println();
            }
        }
    }
}
