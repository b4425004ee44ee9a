/*
 * Runs a producer thread that reads the current input stream into pooled buffers and queues them
 * in readyChunks, while another thread calls readChunks to drain that queue into a
 * RandomWriteFile. A null input means idle: the thread polls every 500 ms until a stream is
 * assigned, and it drops back to idle after end of stream or an error. A buffer with negative
 * length marks the end, -1 for end of stream and -2 for a read error, and readChunks passes it
 * back to its caller. The object's own monitor guards input, the readyChunks monitor guards the
 * queue and carries wake-ups both ways, and the manager's pauseFlag holds reads while paused.
 */
package com.lorronex.download2;

import com.lorronex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the input stream into pooled buffers on its own thread;
 * readChunks drains the filled buffers into the target file.
 */
final class DownloadReader extends Thread {

    /**
     * Filled buffers waiting for the writer; once six are queued, the reader waits up to 200 ms
     * for readChunks to drain them.
     */
    final ArrayList<PooledBuffer> readyChunks = new ArrayList<PooledBuffer>( 6 );
    /**
     * Supplies managerHash, which finds the DownloadManager whose pauseFlag gates reads.
     */
    final NormalDownloadThread owner;
    /**
     * Scratch list used only inside readChunks without synchronization, so readChunks expects a
     * single caller at a time.
     */
    private ArrayList<PooledBuffer> pendingChunks = new ArrayList<PooledBuffer>( 6 );
    private BufferPool chunkPool = BufferPool.getInstance();
    private volatile boolean running = true;


    /**
     * The stream to read from. Null means there is nothing to read, and the reader sets it to null
     * itself after queuing an end marker.
     */
    InputStream input;


    DownloadReader( NormalDownloadThread owner ) {
        this.owner = owner;
    }


    /**
     * Clears running first so the loop exits at its next check, then wakes the idle wait so that
     * check comes without waiting out the 500 ms timeout.
     */
    public final void shutdown() {
        running = false;
        synchronized ( this ) {
            clearBuffers();
            notifyAll();
        }
    }


    /**
     * @param file
     * @return <li>result[0]:继续读取?</li>
     *         <li>result[1]:本次读了多少个字节</li>
     * @throws IOException
     */
    public final int[] readChunks( RandomWriteFile file ) throws IOException {
        // Moves the queue into pendingChunks under the lock and notifies, so the reader can keep
        // filling while this thread writes without holding the lock.
        pendingChunks.clear();
        synchronized ( readyChunks ) {
            pendingChunks.addAll( readyChunks );
            readyChunks.clear();
            readyChunks.notifyAll();
        }

        // result[0] starts at 1, meaning keep reading; result[1] adds up the bytes written in this
        // call.
        int[] result = new int[] { 1, 0 };
        if ( pendingChunks.size() > 0 ) {
            for ( int i = 0; i < pendingChunks.size(); i++ ) {
                if ( pendingChunks.get( i ).length > 0 ) {
                    file.writeBytes( pendingChunks.get( i ).data,
                        pendingChunks.get( i ).length );
                    result[1] += pendingChunks.get( i ).length;
                } else if ( pendingChunks.get( i ).length < 0 ) {
                    // A negative length is the end marker, so chunks of 4096, 2048 and then -1
                    // give the result {-1, 6144}.
                    result[0] = pendingChunks.get( i ).length;
                }
                // Every drained buffer, marker or data, goes back to the pool after its bytes are
                // written.
                chunkPool.recycle( pendingChunks.get( i ) );
            }
            pendingChunks.clear();
        }

        synchronized ( this ) {
            if ( result[0] == 1 ) {
                // otherwise, check for end of stream
                if ( result[1] == 0 ) {
                    // With nothing written, no marker seen and no input assigned, an empty queue
                    // means the stream was cleared, so -2 tells the caller to stop.
                    if ( input == null ) {
                        synchronized ( readyChunks ) {
                            if ( readyChunks.size() <= 0 ) {
                                result[0] = -2;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * Detaches the stream and drops the queued buffers; the notify wakes a reader that is blocked
     * on a full queue.
     */
    public final void clearBuffers() {
        synchronized ( this ) {
            input = null;
            synchronized ( readyChunks ) {
                readyChunks.clear();
                readyChunks.notifyAll();
            }
        }
    }


    @Override
    public final void run() {
        long ts;
        long blockTime;
        PooledBuffer chunk;
        for ( ;; ) {
            if ( !running ) {
                return;
            }

            synchronized ( this ) {
                if ( input == null ) {
                    try {
                        // wait releases this monitor, so an owner can assign input or call
                        // shutdown during the poll.
                        wait( 500 );
                    } catch ( Exception e ) {
                    }
                    if ( input == null ) {
                        continue;
                    }
                }
            }

            do {
                blockTime = 0;
                ts = System.nanoTime();
                // Without a pool the reader cannot fill buffers, so it drops the stream and
                // returns to idle polling.
                if ( chunkPool == null ) {
                    this.input = null;

                    break;
                }
                chunk = chunkPool.obtain();
                try {
                    DownloadManager manager = DownloadManager.getInstanceByHash( owner.managerHash );
                    // Blocks until pauseFlag is notified, outside this monitor, so shutdown and
                    // clearBuffers do not wait for a resume. The flag is read under the lock that
                    // the notice takes, so a resume is not missed.
                    if ( manager != null ) {
                        synchronized ( manager.pauseFlag ) {
                            if ( manager.pauseFlag.paused ) {
                                manager.pauseFlag.wait();
                            }
                        }
                    }
                    synchronized ( this ) {
                        // Fills one buffer for about 100 ms (100,000,000 ns) at most, so partial
                        // data reaches the writer.
                        while ( blockTime < 100000000 && chunk.length < chunk.data.length ) { // 100ms
                            // Reads into the free tail of the buffer; short reads are repeated
                            // until the buffer is full or the time budget runs out.
                            int count = input.read( chunk.data, chunk.length, chunk.data.length - chunk.length );
                            if ( count < 0 ) {
                                // End of stream becomes a marker only on an empty buffer, so data
                                // already in this buffer is queued first and the -1 arrives in the
                                // next one.
                                if ( chunk.length == 0 ) {
                                    chunk.length = count;
                                }
                                break;
                            }
                            chunk.length += count;
                            blockTime += System.nanoTime() - ts;
                            ts = System.nanoTime();
                        }
                    }
                } catch ( NullPointerException ne ) {
                    // Input set to null after the idle check makes read throw here; an empty
                    // buffer is recycled and the inner loop left, while a partly filled one is
                    // still queued below.
                    Logger.printError( ne );
                    if ( chunk.length == 0 ) {
                        chunkPool.recycle( chunk );

                        break;
                    }
                } catch ( Exception e ) {
                    Logger.printError( e );
                    // Any other read failure becomes the -2 marker, which readChunks returns to
                    // its caller and which sends this thread back to idle.
                    chunk.length = -2;
                }
                // An empty buffer, such as one from a read that ran out of time with no bytes, is
                // not queued.
                if ( chunk.length == 0 ) {
                    chunkPool.recycle( chunk );

                    continue;
                }
                synchronized ( readyChunks ) {
                    // Speeds up the write side a bit, allows use of same buffer
                    if ( !readyChunks.isEmpty() && chunk.length > 0
                        && readyChunks.get( readyChunks.size() - 1 ).length > 0 ) {
                        // Appends the whole chunk when the last queued buffer has room: 3000
                        // queued plus 4000 new in an 8192-byte buffer leaves one buffer of 7000,
                        // and the new buffer is recycled.
                        if ( readyChunks.get( readyChunks.size() - 1 ).length + chunk.length <= readyChunks
                            .get( readyChunks.size() - 1 ).data.length ) {
                            System.arraycopy( chunk.data, 0,
                                readyChunks.get( readyChunks.size() - 1 ).data,
                                readyChunks.get( readyChunks.size() - 1 ).length, chunk.length );
                            readyChunks.get( readyChunks.size() - 1 ).length += chunk.length;
                            chunkPool.recycle( chunk );
                            chunk = null;
                        } else if ( !readyChunks.isEmpty() && chunk.length > 0
                            && readyChunks.get( readyChunks.size() - 1 ).length > 0
                            && readyChunks.get( readyChunks.size() - 1 ).length < readyChunks
                                .get( readyChunks.size() - 1 ).data.length ) {
                            // Ready filled buf is too small to add all of this chunk to it.
                            int d = readyChunks.get( readyChunks.size() - 1 ).data.length
                                - readyChunks.get( readyChunks.size() - 1 ).length;
                            // Fills the last buffer to capacity and shifts the rest of the chunk
                            // to its front: with 6000 queued in 8192 and 4000 new, d is 2192, the
                            // last buffer becomes full, and the chunk keeps 1808 bytes.
                            System.arraycopy( chunk.data, 0, readyChunks.get( readyChunks.size() - 1 ).data,
                                readyChunks.get( readyChunks.size() - 1 ).length, d );
                            readyChunks.get( readyChunks.size() - 1 ).length += d;
                            chunk.length -= d;
                            System.arraycopy( chunk.data, d, chunk.data, 0, chunk.length );
                            readyChunks.add( chunk );
                        } else {
                            // Reached when the last queued buffer is already full.
                            readyChunks.add( chunk );
                        }
                    } else {
                        // A marker, an empty queue or a marker at the tail starts a new entry.
                        readyChunks.add( chunk );
                    }
                    if ( readyChunks.size() >= 6 ) {
                        try {
                            // Waits up to 200 ms, releasing the queue lock, until readChunks or
                            // clearBuffers notifies; the chunk is already queued, so this only
                            // delays the next read.
                            readyChunks.wait( 200 );
                        } catch ( InterruptedException ie ) {
                        }
                    }
                }

                // chunk is null after a full merge; a marker ends this stream, so input is cleared
                // and the outer loop idles until a new stream is assigned.
                if ( chunk != null && chunk.length < 0 ) {
                    synchronized ( this ) {
                        this.input = null;

                        break;
                    }
                }
            } while ( true );
        }
    }
}
