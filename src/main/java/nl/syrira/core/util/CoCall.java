package nl.syrira.core.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Represents two methods that must be at least in essence be called at the same time (like a co-routine).
 * This is useful for e.g.:
 * <li>multi threaded unit tests.</li>
 * <li>acceptance tests, especially for dialog based tests.</li>
 * <p>
 * The main method for client code is the execute method<br/>
 * This method can handle methods that throw Checked exceptions.<br/>
 * The Exception are thrown on a first come basis, i.o.w., there is no "loop through all exceptions" behaviour<br/>
 * It is highly adviced not to throw exceptions in the methods, since the requirement is that both methods must be
 * exercised, regardless if an exception is thrown or not. If one of the methods take longer (and maybe throw an
 * exception) the outcome cannot be guaranteed.
 * <p>
 * The main extension point for client code is the two methodOne and methodTwo methods.<br/>
 * Create the CoCall and override these two methods, i.o.w.
 * <code>
 * CoCall myCoCall = new CoCall() {<br/>
 * @Override public void methodOne() throws MessagingException {<br/>
 * }<br/>
 * @Override public void methodTwo() throws MessagingException {<br/>
 * }<br/>
 * };
 * </code>
 */
public abstract class CoCall {

    /**
     * Important note: Spin up executorService only for call to methodTwo, methodOne is called on the main thread, i.e.
     * It is best practice to look at the methodOne method first when extending this class.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool(
            new DaemonThreadFactory());

    /**
     * Runs on the calling thread while methodTwo runs in parallel.
     */
    public abstract void methodOne() throws Exception;

    /**
     * Runs on a daemon pool thread.
     */
    public abstract void methodTwo() throws Exception;

    /**
     * If the call to the 2 methods must be blocking, execute this method
     *
     * @see #executeNoCheckedExceptionsExpected()
     */
    public void execute() throws Exception {
        // Submitted before methodOne starts, so both methods overlap in time.
        final Future<Void> futureTwo = EXECUTOR_SERVICE.submit(createCallTwo());
        Exception exceptionOne = null;
        try {
            methodOne();
        } catch (final Exception e) {
            exceptionOne = e;     // Note that in this case CallTwo is still running
        }

        Exception exceptionTwo = null;
        try {
            // Waits for methodTwo even when methodOne has already failed.
            futureTwo.get();
        } catch (final ExecutionException ee) {
            final Throwable cause = ee.getCause();
            // An Error from methodTwo, e.g. a failed assertion, is handed on as the cause of ee.
            exceptionTwo = cause instanceof Exception ? (Exception) cause : ee;
        } catch (final InterruptedException e) {
            exceptionTwo = e;
            // Restores the interrupt flag that catching InterruptedException clears.
            Thread.currentThread().interrupt();
        }
        // The exception from methodOne wins; one from methodTwo is thrown only when methodOne
        // succeeded.
        throwNonNull(exceptionOne, exceptionTwo);
    }

    /**
     * Throws the first non-null exception in argument order; returns normally if all are null.
     */
    private void throwNonNull(final Exception... exceptions) throws Exception {
        if (exceptions == null) {
            return;
        }
        for (final Exception exception : exceptions) {
            if (exception != null) {
                throw exception;
            }
        }
    }

    private Callable<Void> createCallTwo() {
        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                methodTwo();
                return null;
            }
        };
    }

    /**
     * Use this method if methodOne, methodTwo don't throw Checked exceptions.
     * As the name of the method implies, if a checked Exception is thrown from one of the 2 methods, it is caught and a
     * runtime exception is throw.
     */
    public void executeNoCheckedExceptionsExpected() {
        try {
            execute();
        } catch (final Exception e) {
            // Runtime exceptions from either method are wrapped here as well, not only checked
            // ones.
            throw new RuntimeException("Unexpected checked Exception", e);
        }
    }
}
