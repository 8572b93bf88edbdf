/*
 * Starts a daemon worker thread in the constructor that does the blocking lookup once and
 * publishes an immutable Result into a volatile field. poll() only reads that field, so any thread
 * can call it repeatedly until the state leaves STATE_RESOLVING.
 */
package io.bravaria;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Resolves a host name on a worker thread so that the caller never blocks on DNS. poll() tells
 * how far it has got.
 */
public class HostResolver
{
    public static final int STATE_RESOLVING = 0;
    public static final int STATE_FAILED = 1;
    public static final int STATE_DONE = 2;

    public static final class Result
    {
        private final int m_State;
        private final InetSocketAddress m_Address;

        Result(int state, InetSocketAddress address)
        {
            m_State = state;
            m_Address = address;
        }

        public int getState()
        {
            return m_State;
        }

        /**
         * Null unless the state is STATE_DONE.
         */
        public InetSocketAddress getAddress()
        {
            return m_Address;
        }
    }

    /**
     * Volatile so that a poll() on another thread sees the worker's write. It starts as resolving,
     * so poll() never returns null.
     */
    private volatile Result m_Result = new Result(STATE_RESOLVING, null);

    public HostResolver(final String host, final int port)
    {
        Thread worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                m_Result = resolve(host, port);
            }
        }, "HostResolver");
        // Daemon so that a lookup still waiting on DNS does not keep the process from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    private static Result resolve(String host, int port)
    {
        try
        {
            InetAddress address = InetAddress.getByName(host);
            return new Result(STATE_DONE, new InetSocketAddress(address, port));
        }
        catch (UnknownHostException e)
        {
        }
        catch (SecurityException e)
        {
        }
        catch (IllegalArgumentException e)
        {
            // Port out of range.
        }
        // Every caught failure ends here with a null address.
        return new Result(STATE_FAILED, null);
    }

    public Result poll()
    {
        return m_Result;
    }
}
