/*
 * Reads a whole input stream as text, then optionally keeps only the lines a filter accepts and
 * caps the line count. readText decodes the stream either in one blocking pass as UTF-8, or, when
 * a timeout is set, by polling the available bytes until the stream ends or the deadline passes.
 * Either way the stream is closed. Filtering and limiting work on lines split at LF or CR LF,
 * which are rejoined with a plain LF.
 */
package app.support;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.closeable.CompatUtils;

import collections.CollectionUtils;

import functions.Predicate2;

import io.IoUtils;

import strings.Charsets2;
import strings.RegexSplitter;

public final class TextStreamReader {
   public final InputStream inputStream;
   /**
    * A value of -1 means no limit; timeoutMillis uses the same sentinel to mean no deadline.
    */
   public int maxLines = -1;
   public int timeoutMillis = -1;
   public Predicate2 filter;
   public static final RegexSplitter LINE_SPLITTER = new RegexSplitter("\\r?\\n");

   public TextStreamReader(InputStream inputStream) {
      this.inputStream = inputStream;
   }

   public TextStreamReader(File file) throws FileNotFoundException {
      this(new FileInputStream(file));
   }

   public final String readText() throws IOException {
      String e;
      if (this.timeoutMillis == -1) {
         BufferedReader reader = new BufferedReader(new InputStreamReader(this.inputStream, Charsets2.UTF_8), 8192);
         try {
            e = IoUtils.readText(reader);
         } catch (Throwable error) {
            try {
               throw error;
            } finally {
               CompatUtils.closeFinally(reader, error);
            }
         }
         reader.close();
      } else {
         // The deadline is in wall-clock milliseconds; for example, a 500 ms timeout started at
         // time 1000 gives an end of 1500.
         long end = System.currentTimeMillis() + (long)this.timeoutMillis;
         try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (true) {
               int n;
               int read = 0;
               for (n = 0; System.currentTimeMillis() < end && n < 8192; n += read) {
                  // Reading only what available() reports, capped by the space left in the chunk,
                  // keeps the read from blocking; when nothing is available the length is 0, read
                  // returns 0, and the loop keeps polling until the deadline.
                  read = this.inputStream.read(chunk, n, Math.min(this.inputStream.available(), 8192 - n));
                  if (read == -1) {
                     break;
                  }
               }
               // Each chunk of up to 8192 bytes is appended before the stop check, so bytes read
               // just before the deadline are kept.
               out.write(chunk, 0, n);
               // Stop at the end of the stream or once the timeout has passed
               if (read == -1 || System.currentTimeMillis() >= end) {
                  // ByteArrayOutputStream.toString decodes with the platform default charset,
                  // whereas the untimed branch decodes as UTF-8.
                  e = out.toString();
                  break;
               }
            }
         } catch (Throwable error) {
            try {
               throw error;
            } finally {
               CompatUtils.closeFinally(this.inputStream, error);
            }
         }
         // The stream is also closed on the normal path, not only when reading throws.
         CompatUtils.closeFinally(this.inputStream, null);
      }

      Predicate2 filter = this.filter;
      if (filter != null) {
         List lines = LINE_SPLITTER.split(e);
         ArrayList kept = new ArrayList();
         for (Object line : lines) {
            // The filter is called once per line and must return a Boolean; true keeps the line.
            if ((Boolean) filter.invoke(line)) {
               kept.add(line);
            }
         }
         int maxLines = this.maxLines;
         // Filtering happens before the limit, so maxLines counts kept lines: with lines a, b, c
         // and only b and c passing, maxLines 2 yields "b\nc".
         return CollectionUtils.joinToString(maxLines != -1 ? CollectionUtils.limit(maxLines, kept) : kept, "\n", (CharSequence)null, 62);
      }
      if (this.maxLines == -1) {
         return e;
      }
      // With no filter, the text is split and rejoined only to apply maxLines, so any CR LF
      // endings come back as LF.
      return CollectionUtils.joinToString(CollectionUtils.limit(this.maxLines, LINE_SPLITTER.split(e)), "\n", (CharSequence)null, 62);
   }
}
