/*
 * Answers each of the four predefined counters by parsing one /proc file on every call. Processor,
 * disk and network values are deltas against figures the previous call saved in fields, so the
 * calls share state and are serialised by the synchronized getCounter. The first call compares
 * against zeros. Parse and I/O failures are wrapped in PerformanceMonitorException, which carries
 * the counter name.
 */
package com.dalvinia.monitoring;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads this machine's counters from Linux /proc: processor and disk use since the previous
 * reading (since boot at the first), memory in use, and bytes sent per second.
 */
public class LinuxPerformanceMonitor implements ISystemPerformanceMonitor
{
    public synchronized double getCounter(PredefinedCounterDescriptor counter) throws PerformanceMonitorException
    {
        try
        {
            // Counters are compared by identity, which works because PredefinedCounterDescriptor
            // has only its four constants.
            if (counter == PredefinedCounterDescriptor.PROCESSOR_UTILIZATION)
                return processor();
            if (counter == PredefinedCounterDescriptor.MEMORY_UTILIZATION)
                return memory();
            if (counter == PredefinedCounterDescriptor.DISK_UTILIZATION)
                return disk();
            if (counter == PredefinedCounterDescriptor.NETWORK_BYTES_SENT_PER_SEC)
                return network();
        }
        catch (IOException | RuntimeException e)
        {
            throw new PerformanceMonitorException("Unable to read " + counter + ": " + e.getMessage(), e);
        }
        // Reached for any counter other than the four handled above.
        throw new PerformanceMonitorException("No counter " + counter, null);
    }

    /** Percent of processor time not idle (fields 4 and 5 of the cpu line are idle and iowait). */
    private double processor() throws IOException
    {
        // The first line is the aggregate cpu line; field 0 is its label and the rest are time
        // counts.
        String[] f = Files.readAllLines(PROC.resolve("stat")).get(0).trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < f.length; i++)
            total += Long.parseLong(f[i]);
        long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
        // Busy share of the interval: if total rose by 1000 and idle by 250, the result is (1000 -
        // 250) * 100 / 1000 = 75.
        double result = percent(total - _cpu_total - (idle - _cpu_idle), total - _cpu_total);
        _cpu_total = total;
        _cpu_idle = idle;
        return result;
    }

    private double memory() throws IOException
    {
        long total = 0, available = 0;
        for (String line : Files.readAllLines(PROC.resolve("meminfo")))
        {
            if (line.startsWith("MemTotal:"))
                total = kilobytes(line);
            else if (line.startsWith("MemAvailable:"))
                available = kilobytes(line);
        }
        return percent(total - available, total);
    }

    /** Percent of the time some disk was busy (field 13 of diskstats: milliseconds doing I/O). */
    private double disk() throws IOException
    {
        long busy = 0;
        for (String line : Files.readAllLines(PROC.resolve("diskstats")))
        {
            String[] f = line.trim().split("\\s+");
            if (f.length > 12 && !f[2].startsWith("loop") && !f[2].startsWith("ram"))
            {
                long b = Long.parseLong(f[12]);
                Long prev = _disk_prev.put(f[2], b);
                // The busiest single disk counts, not the sum; loop and ram devices are skipped,
                // and a disk seen for the first time contributes 0.
                busy = Math.max(busy, b - (prev == null ? b : prev));
            }
        }
        long now = System.currentTimeMillis();
        // Milliseconds busy over milliseconds elapsed, capped at 100; the first call has no
        // previous time and returns 0.
        double result = _disk_time == 0 ? 0 : Math.min(100, percent(busy, now - _disk_time));
        _disk_time = now;
        return result;
    }

    /** Bytes sent per second over all interfaces but loopback. */
    private double network() throws IOException
    {
        List<String> lines = Files.readAllLines(PROC.resolve("net/dev"));
        long sent = 0;
        // The first two lines of net/dev are column headers.
        for (String line : lines.subList(2, lines.size()))
        {
            String[] parts = line.split(":", 2);
            if (parts[0].trim().equals("lo"))
                continue;
            // After the interface name, fields 0 to 7 are receive figures and field 8 is the
            // transmitted byte count.
            sent += Long.parseLong(parts[1].trim().split("\\s+")[8]);
        }
        long now = System.currentTimeMillis();
        // Example: 500000 more bytes over 2000 ms gives 250000 bytes per second; the max keeps a
        // zero interval from dividing by zero.
        double result = _net_time == 0 ? 0 : (sent - _net_sent) * 1000.0 / Math.max(1, now - _net_time);
        _net_sent = sent;
        _net_time = now;
        return result;
    }

    private static long kilobytes(String line)
    {
        return Long.parseLong(line.replaceAll("[^0-9]", ""));
    }

    private static double percent(long part, long whole)
    {
        return whole <= 0 ? 0 : part * 100.0 / whole;
    }

    private static final Path PROC = Paths.get("/proc");
    private long _cpu_total, _cpu_idle, _disk_time, _net_sent, _net_time;
    private final Map<String, Long> _disk_prev = new HashMap<>();
}
