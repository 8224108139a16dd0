/*
 * Runs each example scenario's main in turn, numbers 1 to 34, and prints a pass/fail report. main
 * drives the run: runExample calls one scenario through a switch, times it with Instant and wraps
 * the outcome in an immutable ExampleResult. The results collect in a list in run order.
 * printSummary then derives counts, pass rate, average time, the failure list and the five slowest
 * runs from that list. All output goes to standard output.
 */
package co.alvovio.ankasecure.sdk.examples;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * <h1>Complete AnkaSecure SDK Example Runner</h1>
 * <p>
 * Runs ALL example scenarios sequentially and provides a comprehensive execution summary
 * with pass/fail status for each scenario.
 * </p>
 *
 * <h2>What This Does</h2>
 * <ul>
 *   <li>Executes all 34 example scenarios in order</li>
 *   <li>Catches exceptions and marks failures</li>
 *   <li>Measures execution time per scenario</li>
 *   <li>Generates comprehensive summary report</li>
 * </ul>
 *
 * <h2>Usage</h2>
 * <pre>
 * java ExampleComplete
 * </pre>
 *
 * @see ExampleScenario1
 * @see ExampleScenario34
 */
public final class ExampleComplete {

    /**
     * Both rules are 80 characters wide; SEPARATOR frames the header and the summary, LINE divides
     * sections inside them.
     */
    private static final String SEPARATOR = "═".repeat(80);
    private static final String LINE = "─".repeat(80);

    private ExampleComplete() {
        // Utility class
    }

    /**
     * Inner class to track scenario results
     */
    private static class ExampleResult {
        /**
         * Holds one record per run; for the numbers main passes, errorMessage is null for a passed
         * scenario and holds the exception class and message for a failed one, and printSummary
         * reads it only for failures.
         */
        final int number;
        final String name;
        final boolean success;
        final long durationMs;
        final String errorMessage;

        ExampleResult(int number, String name, boolean success, long durationMs, String errorMessage) {
            this.number = number;
            this.name = name;
            this.success = success;
            this.durationMs = durationMs;
            this.errorMessage = errorMessage;
        }
    }

    public static void main(String[] args) {
        printHeader();

        // Filled in numeric run order, which is the order the failure list prints in and the order
        // ties keep in the slowest-five ranking.
        List<ExampleResult> results = new ArrayList<>();
        // Taken before the first scenario, so the total also covers the progress printing between
        // runs, not only the sum of the per-scenario durations.
        Instant overallStart = Instant.now();

        // Run all scenarios
        results.add(runExample(1));
        results.add(runExample(2));
        results.add(runExample(3));
        results.add(runExample(4));
        results.add(runExample(5));
        results.add(runExample(6));
        results.add(runExample(7));
        results.add(runExample(8));
        results.add(runExample(9));
        results.add(runExample(10));
        results.add(runExample(11));
        results.add(runExample(12));
        results.add(runExample(13));
        results.add(runExample(14));
        results.add(runExample(15));
        results.add(runExample(16));
        results.add(runExample(17));
        results.add(runExample(18));
        results.add(runExample(19));
        results.add(runExample(20));
        results.add(runExample(21));
        results.add(runExample(22));
        results.add(runExample(23));
        results.add(runExample(24));
        results.add(runExample(25));
        results.add(runExample(26));
        results.add(runExample(27));
        results.add(runExample(28));
        results.add(runExample(29));
        results.add(runExample(30));
        results.add(runExample(31));
        results.add(runExample(32));
        results.add(runExample(33));
        results.add(runExample(34));

        Instant overallEnd = Instant.now();
        // Truncated to whole milliseconds; a run of 68,420 ms later prints as 68.42 seconds.
        long totalDurationMs = Duration.between(overallStart, overallEnd).toMillis();

        printSummary(results, totalDurationMs);
    }

    private static void printHeader() {
        System.out.println("\n" + SEPARATOR);
        System.out.println("  AnkaSecure SDK - Complete Example Suite Runner");
        System.out.println(SEPARATOR);
        System.out.println("Running all 34 example scenarios...");
        System.out.println(LINE + "\n");
    }

    /**
     * A scenario counts as passed when its main returns without throwing. The progress prefix is
     * printed without a newline before the scenario runs, so the PASS or FAIL mark lands after the
     * scenario's own output. Only Exception subclasses are caught, so an Error thrown by a
     * scenario leaves this method and ends the whole run.
     */
    private static ExampleResult runExample(int number) {
        String scenarioName = "ExampleScenario" + number;
        // %2d pads single digits, so scenario 7 shows as [ 7/34].
        System.out.printf("[%2d/34] Running %s... ", number, scenarioName);

        Instant start = Instant.now();
        boolean success = false;
        String errorMessage = null;

        // The scenarios shown catch their own exceptions inside main and pass them to fatal, so
        // only what propagates out of main reaches the catch below.
        try {
            switch (number) {
                case 1 -> ExampleScenario1.main(new String[]{});
                case 2 -> ExampleScenario2.main(new String[]{});
                case 3 -> ExampleScenario3.main(new String[]{});
                case 4 -> ExampleScenario4.main(new String[]{});
                case 5 -> ExampleScenario5.main(new String[]{});
                case 6 -> ExampleScenario6.main(new String[]{});
                case 7 -> ExampleScenario7.main(new String[]{});
                case 8 -> ExampleScenario8.main(new String[]{});
                case 9 -> ExampleScenario9.main(new String[]{});
                case 10 -> ExampleScenario10.main(new String[]{});
                case 11 -> ExampleScenario11.main(new String[]{});
                case 12 -> ExampleScenario12.main(new String[]{});
                case 13 -> ExampleScenario13.main(new String[]{});
                case 14 -> ExampleScenario14.main(new String[]{});
                case 15 -> ExampleScenario15.main(new String[]{});
                case 16 -> ExampleScenario16.main(new String[]{});
                case 17 -> ExampleScenario17.main(new String[]{});
                case 18 -> ExampleScenario18.main(new String[]{});
                case 19 -> ExampleScenario19.main(new String[]{});
                case 20 -> ExampleScenario20.main(new String[]{});
                case 21 -> ExampleScenario21.main(new String[]{});
                case 22 -> ExampleScenario22.main(new String[]{});
                case 23 -> ExampleScenario23.main(new String[]{});
                case 24 -> ExampleScenario24.main(new String[]{});
                case 25 -> ExampleScenario25.main(new String[]{});
                case 26 -> ExampleScenario26.main(new String[]{});
                case 27 -> ExampleScenario27.main(new String[]{});
                case 28 -> ExampleScenario28.main(new String[]{});
                case 29 -> ExampleScenario29.main(new String[]{});
                case 30 -> ExampleScenario30.main(new String[]{});
                case 31 -> ExampleScenario31.main(new String[]{});
                case 32 -> ExampleScenario32.main(new String[]{});
                case 33 -> ExampleScenario33.main(new String[]{});
                case 34 -> ExampleScenario34.main(new String[]{});
                default -> errorMessage = "Unknown scenario number: " + number;
            }

            // Reached only when the switch finished without an exception.
            success = true;
            System.out.println("✓ PASS");

        } catch (Exception e) {
            // getMessage may return null, which the concatenation renders as the text null.
            errorMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
            System.out.println("✗ FAIL - " + e.getClass().getSimpleName());
        }

        Instant end = Instant.now();
        // Measured in both outcomes, so failed scenarios also carry their elapsed time.
        long durationMs = Duration.between(start, end).toMillis();

        return new ExampleResult(number, scenarioName, success, durationMs, errorMessage);
    }

    /**
     * main always passes 34 entries, so every division by results.size() below has a non-zero
     * divisor.
     */
    private static void printSummary(List<ExampleResult> results, long totalDurationMs) {
        System.out.println("\n" + SEPARATOR);
        System.out.println("  EXECUTION SUMMARY");
        System.out.println(SEPARATOR);

        long passed = results.stream().filter(r -> r.success).count();
        long failed = results.size() - passed;
        // Multiplying by 100.0 forces floating-point division; 32 passed of 34 gives 3200.0 / 34 =
        // 94.117..., printed as 94.1%.
        double passRate = (passed * 100.0) / results.size();

        System.out.printf("Total Examples:  %2d%n", results.size());
        System.out.printf("Passed:          %2d (%.1f%%)%n", passed, passRate);
        System.out.printf("Failed:          %2d%n", failed);
        System.out.printf("Total Duration:  %.2f seconds%n", totalDurationMs / 1000.0);
        // Averages the wall-clock total rather than summing per-scenario durations; 68,000 ms over
        // 34 results prints 2.00 seconds.
        System.out.printf("Average Time:    %.2f seconds%n", (totalDurationMs / 1000.0) / results.size());

        if (failed > 0) {
            System.out.println("\n" + LINE);
            System.out.println("Failed Examples:");
            System.out.println(LINE);

            // Failures print in run order, each with its exception summary and its own duration.
            for (ExampleResult result : results) {
                if (!result.success) {
                    System.out.printf("  [%2d] %s%n", result.number, result.name);
                    System.out.printf("       Error: %s%n", result.errorMessage);
                    System.out.printf("       Duration: %.2f seconds%n", result.durationMs / 1000.0);
                }
            }
        }

        System.out.println("\n" + LINE);
        System.out.println("Top 5 Slowest Examples:");
        System.out.println(LINE);

        // Sorted by duration, longest first; Stream.sorted is stable on this ordered stream, so
        // equal durations keep their run order.
        results.stream()
                .sorted((a, b) -> Long.compare(b.durationMs, a.durationMs))
                .limit(5)
                .forEach(r -> System.out.printf("  [%2d] %s - %.2f seconds %s%n",
                        r.number, r.name, r.durationMs / 1000.0, r.success ? "✓" : "✗"));

        System.out.println("\n" + SEPARATOR);

        // The closing verdict depends only on the failure count.
        if (failed == 0) {
            System.out.println("  ✓ ALL EXAMPLES PASSED SUCCESSFULLY!");
        } else {
            System.out.printf("  ⚠ %d EXAMPLE(S) FAILED - Review details above%n", failed);
        }

        System.out.println(SEPARATOR + "\n");
    }
}
