/*
 * Implements a client TLS byte stream over a non-blocking SocketChannel driven by a JSSE
 * SSLEngine, with all connection state held in instance fields between calls from native code. A
 * caller starts with beginConnect, then calls pollConnectStatus repeatedly; each call advances one
 * phase (host resolution, TCP connect, engine creation, one handshake step) until it returns the
 * CONNECTED ordinal. After that, send wraps plaintext from m_OutAppData into m_OutNetData and
 * flushes it, while receive reads ciphertext into m_InNetData and unwraps it into m_InAppData. The
 * four buffers are kept in write mode between calls, so position counts the filled bytes; each
 * helper flips, uses, then compacts or clears them. close sends close_notify, waits briefly for
 * the peer's, and resetConnection drops all per-connection state.
 */
package io.bravaria;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Non-blocking TLS streaming transport built on JSSE SSLEngine plus
 * NIO SocketChannel for Android native callers.
 */
@xtJNIAccess
public class xtSSLStream
{
    /**
     * Public methods return these as ordinal() ints, so the order of constants is what native
     * callers receive; reordering or inserting constants changes those numbers.
     */
    public enum ConnectStatus { CONNECTING, CONNECTED, REFUSED, TIMEOUT, ERROR }

    /**
     * WRITE_BUFFERED_BUT_NOT_COMPLETE means send accepted and encrypted all bytes but only part or
     * none of the ciphertext reached the socket; the rest stays in m_OutNetData for later flushes.
     */
    public enum TransferStatus { OK, DATAREADY, DISCONNECTED, ERROR, TIMEOUT, WRITE_BUFFERED_BUT_NOT_COMPLETE }

    /**
     * Internal outcomes of the read, write, wrap, unwrap and selector helpers, translated by each
     * public method into a ConnectStatus or TransferStatus.
     */
    private enum ReadResult { OK, EOF, TIMEOUT, ERROR }

    private enum WriteResult { OK, DISCONNECTED, ERROR, INTERNAL_ERROR, PARTIAL_WRITE, WOULD_BLOCK }

    private enum WrapResult { OK, CLOSED, SSL_ERROR, REHANDSHAKE_TRANSPORT_ERROR, INTERNAL_ERROR }

    private enum UnwrapResult { OK, CLOSED, SSL_ERROR, NOT_ENOUGH_DATA, REHANDSHAKE_TRANSPORT_ERROR, INTERNAL_ERROR }

    private enum SelectorState { SELECTOR_READY, TIMEOUT, UNKNOWN_STATE }

    /**
     * Used both as the selector wait in awaitRead and as the sleep after an empty read, so one
     * awaitRead call can take up to about 200 ms.
     */
    private static final int READ_TIMEOUT_MS = 100;
    private static final int WRITE_TIMEOUT_MS = 100;
    /**
     * Five seconds in nanoseconds; isStalled compares the time since the last markProgress call
     * against this.
     */
    private static final long HANDSHAKE_STALL_TIMEOUT_NS = 5_000_000_000L;
    private static final int CONNECT_POLL_TIMEOUT_MS = 40;
    /**
     * During close the socket timeout is raised to one second, and the whole wait for the peer's
     * close_notify is capped at 1.5 seconds.
     */
    private static final int CLOSE_GRACE_SO_TIMEOUT_MS = 1000;
    private static final long CLOSE_GRACE_TOTAL_TIMEOUT_NS = 1_500_000_000L;

    private static final int SLEEP_TIME_MS = 40;
    /**
     * Minimum free space readFromChannel guarantees in m_InNetData before each read, so a read
     * never returns zero just because the buffer is full.
     */
    private static final int NET_READ_BUFFER_SIZE = 500;
    private static final int APP_BUFFER_SIZE = 2000;
    private static final int NET_BUFFER_SIZE = 2500;
    /**
     * Overflow checks use growRetries > MAX_GROW_RETRIES, so calls with counts 0 through 4 may
     * grow the buffer and the call at count 5 fails; five regrowths are allowed in a row.
     */
    private static final int MAX_GROW_RETRIES = 4;

    /**
     * Shared by every instance and built on the first successful loadSslContext call; it stays
     * null after a failed load, so the next connection attempt tries again.
     */
    private static SSLContext StaticSSLContext = null;

    /**
     * Non-null only while host resolution is in progress; pollConnectStatus checks it first to
     * know it is still in the resolving phase.
     */
    private HostResolver m_PendingConnection;
    private String m_PeerHost;
    private int m_PeerPort;
    /**
     * Once resolution is done, this field marks the phase: null means the connect failed or was
     * reset, pending means TCP connect in progress, connected with a null m_SSLEngine means TLS
     * has not started.
     */
    private SocketChannel m_SocketChannel;
    /**
     * Each interest gets its own selector, so a wait for readability is never woken by writability
     * and the reverse.
     */
    private Selector m_ConnectSelector;
    private Selector m_WriteSelector;
    private Selector m_ReadSelector;
    private SSLEngine m_SSLEngine;
    /**
     * Decrypted bytes not yet handed to receive; position is the count waiting.
     */
    private ByteBuffer m_InAppData;
    /**
     * Ciphertext read from the socket and not yet unwrapped, including any partial TLS record.
     */
    private ByteBuffer m_InNetData;
    /**
     * Plaintext queued by send and not yet consumed by wrap.
     */
    private ByteBuffer m_OutAppData;
    /**
     * Ciphertext produced by wrap and not yet written to the socket.
     */
    private ByteBuffer m_OutNetData;
    /**
     * Set by markProgress; isStalled measures from here to fail a handshake that has stopped
     * moving.
     */
    private long m_LastProgressNs;

    @xtJNIAccess
    public void beginConnect(String host, int port)
    {
        // Closes any previous channel and selectors first, so a reused instance starts clean; the
        // call returns at once and pollConnectStatus does the rest.
        resetConnection();
        m_PeerHost = host;
        m_PeerPort = port;
        m_PendingConnection = new HostResolver(host, port);
    }

    /**
     * Opens the channel, sets socket options, switches to non-blocking mode, registers for
     * OP_CONNECT and starts the connect. On every failure m_SocketChannel ends up null, so the
     * next pollConnectStatus call reports ERROR.
     */
    private void startConnect(InetSocketAddress peerAddress)
    {
        try
        {
            m_SocketChannel = SocketChannel.open();
        }
        catch (IOException e)
        {
            return;
        }

        try
        {
            m_SocketChannel.socket().setKeepAlive(true);
            m_SocketChannel.socket().setReuseAddress(false);
            m_SocketChannel.socket().setSoTimeout(READ_TIMEOUT_MS);
        }
        catch (SocketException e)
        {
            resetConnection();
            return;
        }

        try
        {
            // A channel must be non-blocking before it can be registered with a selector, and it
            // makes connect return at once instead of waiting.
            m_SocketChannel.configureBlocking(false);
        }
        catch (IOException e)
        {
            resetConnection();
            return;
        }

        try
        {
            m_ConnectSelector = Selector.open();
            m_SocketChannel.register(m_ConnectSelector, SelectionKey.OP_CONNECT);
        }
        catch (IOException e)
        {
        }

        try
        {
            // In non-blocking mode connect normally leaves the connection pending, and
            // pollConnectStatus finishes it; if it connects immediately, isConnectionPending is
            // false and the next poll goes straight to engine setup.
            m_SocketChannel.connect(peerAddress);
        }
        catch (UnresolvedAddressException e)
        {
            resetConnection();
            return;
        }
        catch (UnsupportedAddressTypeException e)
        {
            resetConnection();
            return;
        }
        catch (SecurityException e)
        {
            resetConnection();
            return;
        }
        catch (IllegalStateException e)
        {
            resetConnection();
            return;
        }
        catch (IOException e)
        {
            resetConnection();
            return;
        }
    }

    /**
     * Checks already-ready keys with selectNow first, then blocks up to timeoutMs. Returns
     * SELECTOR_READY when a selected key has an op in interestMask, TIMEOUT when none does, and
     * UNKNOWN_STATE for a null selector or a failure; callers only act on TIMEOUT, so
     * UNKNOWN_STATE lets them go on to try the I/O anyway.
     */
    private static SelectorState waitForSelector(Selector selector, int timeoutMs, int interestMask)
    {
        if (selector == null)
        {
            return SelectorState.UNKNOWN_STATE;
        }

        try
        {
            selector.selectNow();
            Set<SelectionKey> selectedKeys = selector.selectedKeys();
            for (SelectionKey key: selectedKeys)
            {
                if ((key.readyOps() & interestMask) != 0)
                {
                    return SelectorState.SELECTOR_READY;
                }
            }

            selector.select(timeoutMs);
            selectedKeys = selector.selectedKeys();
            for (SelectionKey key: selectedKeys)
            {
                if ((key.readyOps() & interestMask) != 0)
                {
                    return SelectorState.SELECTOR_READY;
                }
            }

            return SelectorState.TIMEOUT;
        }
        catch (IOException | ClosedSelectorException | IllegalArgumentException e)
        {
        }
        return SelectorState.UNKNOWN_STATE;
    }

    @xtJNIAccess
    public int pollConnectStatus()
    {
        if (m_PendingConnection != null)
        {
            // While resolution is neither done nor failed, the call sleeps 40 ms before returning
            // CONNECTING, so a caller polling in a tight loop does not spin.
            HostResolver.Result resolveResult = m_PendingConnection.poll();
            if (resolveResult.getState() == HostResolver.STATE_FAILED)
            {
                m_PendingConnection = null;
                return ConnectStatus.ERROR.ordinal();
            }
            else if (resolveResult.getState() == HostResolver.STATE_DONE)
            {
                m_PendingConnection = null;
                // Returns CONNECTING even if startConnect failed; that failure shows up on the
                // next call as a null m_SocketChannel and an ERROR result.
                startConnect(resolveResult.getAddress());
                return ConnectStatus.CONNECTING.ordinal();
            }

            try
            {
                Thread.sleep(SLEEP_TIME_MS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            return ConnectStatus.CONNECTING.ordinal();
        }

        if (m_SocketChannel == null)
        {
            return ConnectStatus.ERROR.ordinal();
        }

        if (m_SocketChannel.isConnectionPending())
        {
            try
            {
                // A TIMEOUT means the connect is still pending; UNKNOWN_STATE falls through to
                // finishConnect, which decides for itself whether the connect is complete.
                if (waitForSelector(m_ConnectSelector, CONNECT_POLL_TIMEOUT_MS, SelectionKey.OP_CONNECT) == SelectorState.TIMEOUT)
                {
                    return ConnectStatus.CONNECTING.ordinal();
                }

                // finishConnect returns false while still pending; a refused connection throws a
                // SocketException subclass, which is mapped to REFUSED rather than ERROR.
                if (!m_SocketChannel.finishConnect())
                {
                    return ConnectStatus.CONNECTING.ordinal();
                }
            }
            catch (NoConnectionPendingException e)
            {
                resetConnection();
                return ConnectStatus.ERROR.ordinal();
            }
            catch (SocketException e)
            {
                resetConnection();
                return ConnectStatus.REFUSED.ordinal();
            }
            catch (IOException e)
            {
                resetConnection();
                return ConnectStatus.ERROR.ordinal();
            }
            // Even a completed TCP connect reports CONNECTING; the TLS engine is created on the
            // next call.
            return ConnectStatus.CONNECTING.ordinal();
        }

        if (m_SSLEngine == null)
        {
            SSLContext sslContext = loadSslContext();
            if (sslContext == null)
            {
                resetConnection();
                return ConnectStatus.ERROR.ordinal();
            }

            // The connect selector is no longer needed; closing it also deregisters the channel
            // from it before the read and write selectors take over.
            if (m_ConnectSelector != null)
            {
                try
                {
                    m_ConnectSelector.close();
                }
                catch (IOException e)
                {
                }
                m_ConnectSelector = null;
            }

            try
            {
                m_ReadSelector = Selector.open();
                m_SocketChannel.register(m_ReadSelector, SelectionKey.OP_READ);
            }
            catch (IOException e)
            {
            }
            try
            {
                m_WriteSelector = Selector.open();
                m_SocketChannel.register(m_WriteSelector, SelectionKey.OP_WRITE);
            }
            catch (IOException e)
            {
            }

            try
            {
                // Passing the peer host and port plus the HTTPS endpoint identification algorithm
                // makes the engine check that the server certificate matches m_PeerHost during the
                // handshake.
                m_SSLEngine = sslContext.createSSLEngine(m_PeerHost, m_PeerPort);
                m_SSLEngine.setUseClientMode(true);
                final SSLParameters sslParameters = m_SSLEngine.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                m_SSLEngine.setSSLParameters(sslParameters);
                m_SSLEngine.setEnableSessionCreation(true);
                m_SSLEngine.beginHandshake();
            }
            catch (UnsupportedOperationException e)
            {
                resetConnection();
                return ConnectStatus.ERROR.ordinal();
            }
            catch (IllegalStateException e)
            {
                resetConnection();
                return ConnectStatus.ERROR.ordinal();
            }
            catch (IllegalArgumentException e)
            {
                resetConnection();
                return ConnectStatus.ERROR.ordinal();
            }
            catch (SSLException e)
            {
                resetConnection();
                return ConnectStatus.ERROR.ordinal();
            }

            // Buffers start at fixed sizes and are grown later by wrapAppData, unwrapNetData and
            // readFromChannel when the engine or a read needs more room; markProgress starts the
            // stall clock for the handshake.
            m_InAppData = ByteBuffer.allocate(APP_BUFFER_SIZE);
            m_OutAppData = ByteBuffer.allocate(APP_BUFFER_SIZE);
            m_InNetData = ByteBuffer.allocate(NET_BUFFER_SIZE);
            m_OutNetData = ByteBuffer.allocate(NET_BUFFER_SIZE);
            markProgress();

            return ConnectStatus.CONNECTING.ordinal();
        }

        // Flushes ciphertext left from an earlier handshake wrap before taking a new step. A
        // partial write counts as progress, and a blocked write only fails once isStalled reports
        // more than five seconds without progress.
        WriteResult flushStatus = flushNetOut();
        switch (flushStatus)
        {
            case OK:
                break;
            case PARTIAL_WRITE:
                markProgress();
                break;
            case WOULD_BLOCK:
                if (isStalled())
                {
                    resetConnection();
                    return ConnectStatus.ERROR.ordinal();
                }
                break;
            case DISCONNECTED:
            case ERROR:
                resetConnection();
                return ConnectStatus.REFUSED.ordinal();
            case INTERNAL_ERROR:
                return ConnectStatus.ERROR.ordinal();
            default:
                break;
        }

        // NEED_WRAP produces and sends handshake bytes, NEED_UNWRAP reads and consumes peer bytes,
        // NEED_TASK runs delegated work; any other status means the handshake is over.
        switch (m_SSLEngine.getHandshakeStatus())
        {
            case NEED_WRAP:
            {
                markProgress();
                // serviceHandshake is false because this loop drives every handshake step itself;
                // REHANDSHAKE_TRANSPORT_ERROR is only returned by the serviceHandshake path and
                // cannot occur here.
                WrapResult wrapStatus = wrapAppData(false, 0);
                switch (wrapStatus)
                {
                    case OK:
                    case REHANDSHAKE_TRANSPORT_ERROR:
                        break;
                    case CLOSED:
                        resetConnection();
                        return ConnectStatus.REFUSED.ordinal();
                    case INTERNAL_ERROR:
                        return ConnectStatus.ERROR.ordinal();
                    case SSL_ERROR:
                        resetConnection();
                        return ConnectStatus.REFUSED.ordinal();
                }

                flushStatus = flushNetOut();
                switch (flushStatus)
                {
                    case OK:
                        markProgress();
                        break;
                    case WOULD_BLOCK:
                        if (isStalled())
                        {
                            resetConnection();
                            return ConnectStatus.ERROR.ordinal();
                        }
                        return ConnectStatus.CONNECTING.ordinal();
                    case DISCONNECTED:
                    case ERROR:
                        resetConnection();
                        return ConnectStatus.REFUSED.ordinal();
                    case INTERNAL_ERROR:
                        return ConnectStatus.ERROR.ordinal();
                    case PARTIAL_WRITE:
                        markProgress();
                        break;
                }
                break;
            }
            case NEED_UNWRAP:
            {
                // A read TIMEOUT still goes on to unwrap, because an earlier read may already have
                // left a complete record in m_InNetData.
                ReadResult readStatus = awaitRead();
                switch (readStatus)
                {
                    case OK:
                        markProgress();
                        break;
                    case TIMEOUT:
                        break;
                    case EOF:
                        resetConnection();
                        return ConnectStatus.REFUSED.ordinal();
                    case ERROR:
                        resetConnection();
                        return ConnectStatus.ERROR.ordinal();
                }

                UnwrapResult unwrapStatus = unwrapNetData(false, 0);
                switch (unwrapStatus)
                {
                    case OK:
                    case REHANDSHAKE_TRANSPORT_ERROR:
                        break;
                    // NOT_ENOUGH_DATA means the next TLS record is still incomplete; keep
                    // returning CONNECTING until the stall timeout expires.
                    case NOT_ENOUGH_DATA:
                        if (isStalled())
                        {
                            resetConnection();
                            return ConnectStatus.ERROR.ordinal();
                        }
                        return ConnectStatus.CONNECTING.ordinal();
                    case CLOSED:
                        resetConnection();
                        return ConnectStatus.REFUSED.ordinal();
                    case SSL_ERROR:
                        resetConnection();
                        return ConnectStatus.ERROR.ordinal();
                    case INTERNAL_ERROR:
                        resetConnection();
                        return ConnectStatus.ERROR.ordinal();
                }
                break;
            }
            case NEED_TASK:
            {
                // The delegated task runs synchronously on the calling thread; runTask returns
                // false for a null task or one that throws, and both end the connection.
                if (!runTask(m_SSLEngine.getDelegatedTask()))
                {
                    resetConnection();
                    return ConnectStatus.ERROR.ordinal();
                }
                markProgress();
                break;
            }
            default:
                // Reached for NOT_HANDSHAKING or FINISHED, the only way this method reports
                // CONNECTED.
                return ConnectStatus.CONNECTED.ordinal();
        }

        return ConnectStatus.CONNECTING.ordinal();
    }

    @xtJNIAccess
    public int send(byte[] data, int datalen, int[] rc)
    {
        rc[0] = 0;

        // Null fields mean the stream was never connected or has been closed or reset.
        if (m_SocketChannel == null || m_SSLEngine == null || datalen < 0)
        {
            return TransferStatus.ERROR.ordinal();
        }

        // Grows the buffer only when needed and keeps bytes already queued; for example, with 100
        // bytes queued, datalen 3000 and capacity 2000, a 3100-byte buffer holding the 100 old
        // bytes replaces it.
        m_OutAppData = ensureRemaining(m_OutAppData, datalen);
        m_OutAppData.put(data, 0, datalen);

        // serviceHandshake is true so that, if the peer starts handshake traffic during data
        // transfer, wrapAppData runs the task or does one read and unwrap for it.
        WrapResult wrapStatus = wrapAppData(true, 0);
        switch (wrapStatus)
        {
            case OK:
                break;
            case CLOSED:
            case SSL_ERROR:
            case REHANDSHAKE_TRANSPORT_ERROR:
                close();
                return TransferStatus.DISCONNECTED.ordinal();
            // Every INTERNAL_ERROR path inside wrapAppData has already called resetConnection, so
            // close is not attempted here.
            case INTERNAL_ERROR:
                return TransferStatus.DISCONNECTED.ordinal();
        }

        // awaitWrite waits up to 100 ms for writability, then flushes; if nothing could be written
        // it sleeps another 100 ms before returning WOULD_BLOCK.
        WriteResult writeStatus = awaitWrite();
        switch (writeStatus)
        {
            case OK:
                rc[0] = datalen;
                return TransferStatus.OK.ordinal();
            case WOULD_BLOCK:
            case PARTIAL_WRITE:
                rc[0] = datalen;
                return TransferStatus.WRITE_BUFFERED_BUT_NOT_COMPLETE.ordinal();
            case DISCONNECTED:
            case ERROR:
                close();
                return TransferStatus.DISCONNECTED.ordinal();
            case INTERNAL_ERROR:
                return TransferStatus.ERROR.ordinal();
            default:
                break;
        }

        return TransferStatus.OK.ordinal();
    }

    @xtJNIAccess
    public int receive(byte[] buffer, int maxLen, int[] rc)
    {
        rc[0] = 0;

        if (m_SocketChannel == null || m_SSLEngine == null || maxLen < 0)
        {
            return TransferStatus.ERROR.ordinal();
        }

        // Flip, get and compact remove the first copyLen bytes and keep the rest in write mode;
        // for example, 300 bytes pending with maxLen 100 copies 100 and leaves 200 at position
        // 200.
        final int pendingDatalen = m_InAppData.position();
        if (pendingDatalen > 0)
        {
            final int copyLen = Math.min(pendingDatalen, maxLen);
            ((Buffer) m_InAppData).flip();
            m_InAppData.get(buffer, 0, copyLen);
            m_InAppData.compact();
            rc[0] = copyLen;
            return TransferStatus.DATAREADY.ordinal();
        }

        // An earlier read may have pulled in more than one record, so buffered ciphertext is
        // unwrapped before any new read.
        UnwrapResult unwrapStatus = unwrapNetData(true, 0);
        switch (unwrapStatus)
        {
            case OK:
                break;
            case NOT_ENOUGH_DATA:
                break;
            case CLOSED:
            case SSL_ERROR:
                close();
                return TransferStatus.DISCONNECTED.ordinal();
            case REHANDSHAKE_TRANSPORT_ERROR:
                close();
                return TransferStatus.DISCONNECTED.ordinal();
            case INTERNAL_ERROR:
                return TransferStatus.ERROR.ordinal();
        }

        int unwrappedLen = m_InAppData.position();
        // A read may bring only part of a record or only handshake messages, which produce no
        // plaintext, so reading and unwrapping repeat until m_InAppData has bytes.
        while (unwrappedLen == 0)
        {
            ReadResult readStatus = awaitRead();
            switch (readStatus)
            {
                case OK:
                    break;
                // Returns on the first read that yields nothing, so the caller is expected to call
                // receive again later.
                case TIMEOUT:
                    return TransferStatus.TIMEOUT.ordinal();
                case EOF:
                    close();
                    return TransferStatus.DISCONNECTED.ordinal();
                case ERROR:
                    close();
                    return TransferStatus.ERROR.ordinal();
            }

            unwrapStatus = unwrapNetData(true, 0);
            switch (unwrapStatus)
            {
                case OK:
                case NOT_ENOUGH_DATA:
                    break;
                case CLOSED:
                case SSL_ERROR:
                    close();
                    return TransferStatus.DISCONNECTED.ordinal();
                case REHANDSHAKE_TRANSPORT_ERROR:
                    close();
                    return TransferStatus.DISCONNECTED.ordinal();
                case INTERNAL_ERROR:
                    return TransferStatus.ERROR.ordinal();
            }
            unwrappedLen = m_InAppData.position();
        }

        // Same copy-and-compact step as above for plaintext produced by this call.
        final int copyLen = Math.min(unwrappedLen, maxLen);
        ((Buffer) m_InAppData).flip();
        m_InAppData.get(buffer, 0, copyLen);
        m_InAppData.compact();
        rc[0] = copyLen;
        return TransferStatus.DATAREADY.ordinal();
    }

    @xtJNIAccess
    public void close()
    {
        try
        {
            if (m_SSLEngine != null)
            {
                m_SSLEngine.closeOutbound();
                // Keep wrapping and flushing the close_notify until the engine is done or a step
                // fails. The wrap that makes the close_notify reports CLOSED, and is flushed too.
                WrapResult wrapped;
                // Each loop condition rechecks m_SocketChannel and m_SSLEngine because a failing
                // wrap can call resetConnection and null them mid-loop.
                while (!m_SSLEngine.isOutboundDone()
                        && ((wrapped = wrapAppData(false, 0)) == WrapResult.OK || wrapped == WrapResult.CLOSED)
                        && m_SocketChannel != null
                        && awaitWrite() == WriteResult.OK
                        && m_SSLEngine != null)
                {
                }
                try
                {
                    if (m_SocketChannel != null)
                    {
                        // Shutting down output after close_notify makes the peer see end of stream
                        // while this side can still read its reply.
                        m_SocketChannel.socket().shutdownOutput();
                    }
                }
                catch (NotYetConnectedException e)
                {
                }
                catch (IOException e)
                {
                }
                // isInboundDone is false until the peer's close_notify has been unwrapped, so only
                // then is it worth waiting for more bytes.
                if (m_SSLEngine != null && !m_SSLEngine.isInboundDone())
                {
                    try
                    {
                        if (m_SocketChannel != null)
                        {
                            m_SocketChannel.socket().setSoTimeout(CLOSE_GRACE_SO_TIMEOUT_MS);
                        }
                    }
                    catch (SocketException e)
                    {
                    }

                    long closeDeadlineNs = System.nanoTime() + CLOSE_GRACE_TOTAL_TIMEOUT_NS;
                    // Comparing the difference of nanoTime values rather than the raw values keeps
                    // the deadline test correct even if the counter wraps.
                    while (System.nanoTime() - closeDeadlineNs < 0)
                    {
                        if (m_SocketChannel == null)
                        {
                            break;
                        }
                        // Any read result other than OK ends the wait, and so does any unwrap
                        // result other than OK, including CLOSED once the peer's close_notify
                        // arrives.
                        if (awaitRead() != ReadResult.OK)
                        {
                            break;
                        }
                        if (m_SSLEngine == null)
                        {
                            break;
                        }
                        if (unwrapNetData(false, 0) != UnwrapResult.OK)
                        {
                            break;
                        }
                    }
                }
                try
                {
                    if (m_SSLEngine != null)
                    {
                        // closeInbound throws SSLException when the peer's close_notify was never
                        // received; it is ignored because the connection is torn down next anyway.
                        m_SSLEngine.closeInbound();
                    }
                }
                catch (SSLException e)
                {
                }
            }
        }

        catch (NullPointerException e)
        {
        }
        resetConnection();
    }

    /**
     * Runs an engine task on the caller's thread; returns false for a null task or any thrown
     * Exception, and every caller treats false as fatal.
     */
    private boolean runTask(Runnable task)
    {
        if (task == null)
        {
            return false;
        }
        try
        {
            task.run();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns TIMEOUT without reading when the selector times out; otherwise reads once, and a
     * zero-byte read sleeps 100 ms before returning TIMEOUT. An UNKNOWN_STATE from the selector
     * still leads to a read attempt.
     */
    private ReadResult awaitRead()
    {
        if (waitForSelector(m_ReadSelector, READ_TIMEOUT_MS, SelectionKey.OP_READ) == SelectorState.TIMEOUT)
        {
            return ReadResult.TIMEOUT;
        }
        ReadResult readStatus = readFromChannel();

        if (readStatus == ReadResult.TIMEOUT)
        {
            try
            {
                Thread.sleep(READ_TIMEOUT_MS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        return readStatus;
    }

    private ReadResult readFromChannel()
    {
        // Guarantees 500 free bytes after the current position; for example, capacity 2500 with
        // 2200 bytes buffered grows to 2700. Read bytes are appended after any partial record
        // already held.
        m_InNetData = ensureRemaining(m_InNetData, NET_READ_BUFFER_SIZE);
        int len;
        try
        {
            len = m_SocketChannel.read(m_InNetData);
        }
        catch (IllegalStateException e)
        {
            return ReadResult.ERROR;
        }
        catch (IOException e)
        {
            return ReadResult.ERROR;
        }

        // On a non-blocking channel a read of zero bytes means nothing is available now; -1 means
        // the peer closed its side.
        if (len == 0)
        {
            return ReadResult.TIMEOUT;
        }

        if (len == -1)
        {
            return ReadResult.EOF;
        }

        return ReadResult.OK;
    }

    /**
     * Write counterpart of awaitRead: a selector timeout gives WOULD_BLOCK without writing, and a
     * flush that wrote nothing sleeps 100 ms.
     */
    private WriteResult awaitWrite()
    {
        if (waitForSelector(m_WriteSelector, WRITE_TIMEOUT_MS, SelectionKey.OP_WRITE) == SelectorState.TIMEOUT)
        {
            return WriteResult.WOULD_BLOCK;
        }
        WriteResult writeStatus = flushNetOut();

        if (writeStatus == WriteResult.WOULD_BLOCK)
        {
            try
            {
                Thread.sleep(WRITE_TIMEOUT_MS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        return writeStatus;
    }

    /**
     * Flips to read mode and writes once. All bytes written clears the buffer and gives OK;
     * otherwise compact moves the unsent tail to the front in write mode. For example, 1000 queued
     * with 600 written leaves 400 at position 400 and returns PARTIAL_WRITE; 0 written returns
     * WOULD_BLOCK. An empty buffer returns OK without touching the socket.
     */
    private WriteResult flushNetOut()
    {
        ((Buffer) m_OutNetData).flip();
        if (!m_OutNetData.hasRemaining())
        {
            ((Buffer) m_OutNetData).clear();
            return WriteResult.OK;
        }
        try
        {
            final int totalBytes = m_OutNetData.remaining();
            final int writtenBytes = m_SocketChannel.write(m_OutNetData);
            if (writtenBytes == totalBytes)
            {
                ((Buffer) m_OutNetData).clear();
                return WriteResult.OK;
            }
            m_OutNetData.compact();
            if (writtenBytes == 0)
            {
                return WriteResult.WOULD_BLOCK;
            }

            return WriteResult.PARTIAL_WRITE;
        }
        catch (ClosedChannelException e)
        {
            return WriteResult.DISCONNECTED;
        }
        catch (IOException e)
        {
            return WriteResult.ERROR;
        }
    }
    
    /**
     * Wraps all plaintext queued in m_OutAppData into m_OutNetData, recursing until the queue is
     * empty and growing m_OutNetData on overflow. growRetries counts consecutive overflows that
     * consumed no input and is reset to 0 once input is consumed.
     */
    private WrapResult wrapAppData(boolean serviceHandshake, int growRetries)
    {
        SSLEngineResult wrapResult;
        int consumedBytes;
        int pendingBytes;
        try
        {
            ((Buffer) m_OutAppData).flip();
            wrapResult = m_SSLEngine.wrap(m_OutAppData, m_OutNetData);
            // After the flip, wrap advances the position by the plaintext bytes it consumed, so
            // consumedBytes is the count consumed by this call and pendingBytes, taken after
            // compact, is the count still waiting. For example, with 20000 bytes queued and 16384
            // consumed, consumedBytes is 16384 and pendingBytes is 3616.
            consumedBytes = m_OutAppData.position();
            m_OutAppData.compact();
            pendingBytes = m_OutAppData.position();
        }
        catch (SSLException e)
        {
            return WrapResult.SSL_ERROR;
        }
        catch (NullPointerException e)
        {
            resetConnection();
            return WrapResult.INTERNAL_ERROR;
        }

        // When servicing the handshake during data transfer, a NEED_TASK status runs the task and
        // a NEED_UNWRAP status does one read and one unwrap without handshake servicing, so the
        // two methods do not recurse into each other.
        if (serviceHandshake)
        {
            switch (wrapResult.getHandshakeStatus())
            {
                case NEED_TASK:
                {
                    if (!runTask(m_SSLEngine.getDelegatedTask()))
                    {
                        resetConnection();
                        return WrapResult.INTERNAL_ERROR;
                    }
                    break;
                }
                case NEED_UNWRAP:
                {
                    // A direct read with no selector wait or sleep; a TIMEOUT here only means
                    // nothing has arrived yet, and the unwrap still runs on bytes already
                    // buffered.
                    ReadResult readStatus = readFromChannel();
                    switch (readStatus)
                    {
                        case OK:
                            break;
                        case TIMEOUT:
                            break;
                        case ERROR:
                        case EOF:
                            return WrapResult.REHANDSHAKE_TRANSPORT_ERROR;
                    }

                    UnwrapResult unwrapStatus = unwrapNetData(false, 0);
                    switch (unwrapStatus)
                    {
                        case OK:
                        case NOT_ENOUGH_DATA:
                        case REHANDSHAKE_TRANSPORT_ERROR:
                            break;
                        case SSL_ERROR:
                            return WrapResult.SSL_ERROR;
                        case INTERNAL_ERROR:
                            return WrapResult.INTERNAL_ERROR;
                        case CLOSED:
                            return WrapResult.CLOSED;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        switch (wrapResult.getStatus())
        {
            // The output buffer lacked room for a record. If the engine's packet size exceeds free
            // space, grow to fit one packet; otherwise at least double. For example, packet size
            // 1000 with an empty 2500-byte buffer gives newSize max(2000, 5000) = 5000.
            case BUFFER_OVERFLOW:
            {
                // The retry cap applies only when no input was consumed, since consumed input
                // shows the wrap is making progress.
                if (consumedBytes == 0 && growRetries > MAX_GROW_RETRIES)
                {
                    resetConnection();
                    return WrapResult.INTERNAL_ERROR;
                }
                final int packetBufferSize = m_SSLEngine.getSession().getPacketBufferSize();
                final int remainingBefore = m_OutNetData.remaining();
                if (packetBufferSize > remainingBefore)
                {
                    m_OutNetData = ensureRemaining(m_OutNetData, packetBufferSize);
                }
                else
                {
                    final int safeIncrement = Math.max(0, packetBufferSize * 2);
                    final int newSize = Math.max(safeIncrement, m_OutNetData.capacity() * 2);
                    m_OutNetData = ensureRemaining(m_OutNetData, newSize);
                }

                // Only count retries while no input has been consumed
                if (consumedBytes == 0)
                {
                    return wrapAppData(serviceHandshake, growRetries + 1);
                }

                return wrapAppData(serviceHandshake, 0);
            }
            // Wrap reads from a plaintext buffer that has no record boundaries, so underflow is
            // treated as an internal failure.
            case BUFFER_UNDERFLOW:
            {
                resetConnection();
                return WrapResult.INTERNAL_ERROR;
            }
            case CLOSED:
            {
                return WrapResult.CLOSED;
            }
            case OK:
            {
                // The engine wraps at most one record per call, so leftover plaintext is wrapped
                // by recursing; a call that consumed nothing would recurse forever, so it fails
                // instead.
                if (pendingBytes != 0)
                {
                    if (consumedBytes == 0)
                    {
                        resetConnection();
                        return WrapResult.INTERNAL_ERROR;
                    }

                    return wrapAppData(serviceHandshake, 0);
                }

                return WrapResult.OK;
            }
        }
        resetConnection();
        return WrapResult.INTERNAL_ERROR;
    }

    /**
     * Makes one unwrap from m_InNetData into m_InAppData and recurses only on overflow, so callers
     * call again for further records. With serviceHandshake it first flushes pending output, then
     * runs a task or wraps and flushes handshake bytes the engine asks for.
     */
    private UnwrapResult unwrapNetData(boolean serviceHandshake, int growRetries)
    {
        SSLEngineResult unwrapResult;
        try
        {
            ((Buffer) m_InNetData).flip();
            unwrapResult = m_SSLEngine.unwrap(m_InNetData, m_InAppData);
            m_InNetData.compact();
        }
        catch (SSLException e)
        {
            return UnwrapResult.SSL_ERROR;
        }
        catch (NullPointerException e)
        {
            resetConnection();
            return UnwrapResult.INTERNAL_ERROR;
        }

        if (serviceHandshake)
        {
            // Blocked or partial flushes are ignored here; the unsent tail stays in m_OutNetData
            // for a later flush.
            WriteResult flushStatus = flushNetOut();
            switch (flushStatus)
            {
                case OK:
                    break;
                case DISCONNECTED:
                case ERROR:
                    return UnwrapResult.REHANDSHAKE_TRANSPORT_ERROR;
                case INTERNAL_ERROR:
                    return UnwrapResult.INTERNAL_ERROR;
                default:
                    break;
            }

            switch (unwrapResult.getHandshakeStatus())
            {
                case NEED_TASK:
                {
                    if (!runTask(m_SSLEngine.getDelegatedTask()))
                    {
                        resetConnection();
                        return UnwrapResult.INTERNAL_ERROR;
                    }
                    break;
                }
                case NEED_WRAP:
                {
                    WrapResult wrapStatus = wrapAppData(false, 0);
                    switch (wrapStatus)
                    {
                        case OK:
                            break;
                        case CLOSED:
                            return UnwrapResult.CLOSED;
                        case SSL_ERROR:
                            return UnwrapResult.SSL_ERROR;
                        case INTERNAL_ERROR:
                            return UnwrapResult.INTERNAL_ERROR;
                    }

                    flushStatus = flushNetOut();
                    switch (flushStatus)
                    {
                        case OK:
                            break;
                        case INTERNAL_ERROR:
                            return UnwrapResult.INTERNAL_ERROR;
                        case DISCONNECTED:
                        case ERROR:
                            return UnwrapResult.REHANDSHAKE_TRANSPORT_ERROR;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        switch (unwrapResult.getStatus())
        {
            case BUFFER_OVERFLOW:
            {
                // Same growth rule as in wrapAppData but sizing m_InAppData by the engine's
                // application buffer size, and the retry cap applies regardless of progress
                // because unwrap is only retried on overflow.
                if (growRetries > MAX_GROW_RETRIES)
                {
                    resetConnection();
                    return UnwrapResult.INTERNAL_ERROR;
                }
                final int appBufferSize = m_SSLEngine.getSession().getApplicationBufferSize();
                final int remainingBefore = m_InAppData.remaining();

                if (appBufferSize > remainingBefore)
                {
                    m_InAppData = ensureRemaining(m_InAppData, appBufferSize);
                }
                else
                {
                    final int safeIncrement = Math.max(0, appBufferSize * 2);
                    final int newSize = Math.max(safeIncrement, m_InAppData.capacity() * 2);
                    m_InAppData = ensureRemaining(m_InAppData, newSize);
                }

                return unwrapNetData(serviceHandshake, growRetries + 1);
            }
            // The next record is incomplete. m_InNetData is grown to a full packet size so later
            // reads can complete the record; if this call still produced plaintext the result is
            // OK, else NOT_ENOUGH_DATA.
            case BUFFER_UNDERFLOW:
            {
                final int packetBufferSize = m_SSLEngine.getSession().getPacketBufferSize();
                m_InNetData = growBuffer(m_InNetData, packetBufferSize);

                if (unwrapResult.bytesProduced() > 0)
                {
                    return UnwrapResult.OK;
                }

                return UnwrapResult.NOT_ENOUGH_DATA;
            }
            case CLOSED:
            {
                return UnwrapResult.CLOSED;
            }
            case OK:
            {
                return UnwrapResult.OK;
            }
        }

        resetConnection();
        return UnwrapResult.INTERNAL_ERROR;
    }

    /**
     * Closes the channel and all three selectors, ignoring close errors, then nulls every
     * per-connection field so the public methods report ERROR until a new beginConnect. The shared
     * SSLContext, peer host and port, and progress time are kept.
     */
    private void resetConnection()
    {
        if (m_SocketChannel != null)
        {
            try
            {
                m_SocketChannel.close();
            }
            catch (IOException e)
            {
            }
        }
        if (m_ConnectSelector != null)
        {
            try
            {
                m_ConnectSelector.close();
            }
            catch (IOException e)
            {
            }
        }
        if (m_ReadSelector != null)
        {
            try
            {
                m_ReadSelector.close();
            }
            catch (IOException e)
            {
            }
        }
        if (m_WriteSelector != null)
        {
            try
            {
                m_WriteSelector.close();
            }
            catch (IOException e)
            {
            }
        }
        m_PendingConnection = null;
        m_SocketChannel = null;
        m_ConnectSelector = null;
        m_ReadSelector = null;
        m_WriteSelector = null;
        m_SSLEngine = null;
        m_InAppData = null;
        m_InNetData = null;
        m_OutAppData = null;
        m_OutNetData = null;
    }

    private void markProgress()
    {
        m_LastProgressNs = System.nanoTime();
    }

    /**
     * For example, with the last progress at time t, a check at t plus six seconds returns true
     * and one at t plus four seconds returns false.
     */
    private boolean isStalled()
    {
        return (System.nanoTime() - m_LastProgressNs) > HANDSHAKE_STALL_TIMEOUT_NS;
    }

    /**
     * Ensures capacity of at least position plus bytesToBeWritten; it looks at capacity rather
     * than limit, so the buffer must be in write mode where the two match.
     */
    private ByteBuffer ensureRemaining(ByteBuffer buffer, int bytesToBeWritten)
    {
        return growBuffer(buffer, buffer.position() + bytesToBeWritten);
    }

    /**
     * Returns the same buffer if it is big enough; otherwise allocates exactly desiredSize, copies
     * the filled bytes and returns the new buffer in write mode with the same position. Callers
     * must store the returned reference, since the old buffer is left flipped.
     */
    private ByteBuffer growBuffer(ByteBuffer buffer, int desiredSize)
    {
        if (buffer.capacity() >= desiredSize)
        {
            return buffer;
        }

        final ByteBuffer largerBuffer = ByteBuffer.allocate(desiredSize);
        ((Buffer) buffer).flip();
        largerBuffer.put(buffer);

        return largerBuffer;
    }

    /**
     * Builds the TLS context once and caches it in StaticSSLContext, passing no key managers, so
     * the client presents no certificate. Any caught exception leaves the cache null and returns
     * null, and pollConnectStatus then reports ERROR.
     */
    private static SSLContext loadSslContext()
    {
        if (StaticSSLContext != null)
        {
            return StaticSSLContext;
        }
        try
        {
            final int keyStoreId = xtActivity.activity.getResources().getIdentifier("bravaria", "raw", xtActivity.activity.getPackageName());
            final InputStream keyStoreInputStream = xtActivity.activity.getResources().openRawResource(keyStoreId);

            // A BKS key store is read from the app's raw resources; a failure to load it raises an
            // IOException or CertificateException, caught below, so no context is created.
            final KeyStore keyStore = KeyStore.getInstance("BKS");
            final char[] keyStorePw = "KEYSTORE_PASSWORD".toCharArray();
            keyStore.load(keyStoreInputStream, keyStorePw);

            // Trust managers use the platform default trust store
            final TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmFactory.init((KeyStore) null);

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmFactory.getTrustManagers(), new SecureRandom());
            StaticSSLContext = sslContext;
        }
        catch (KeyStoreException e)
        {
        }
        catch (KeyManagementException e)
        {
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        catch (CertificateException e)
        {
        }
        catch (IOException e)
        {
        }
        return StaticSSLContext;
    }
}
