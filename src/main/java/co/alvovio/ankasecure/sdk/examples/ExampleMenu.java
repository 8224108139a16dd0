/*
 * Shows a console menu that reads a number from standard input and runs the matching scenario's
 * main (1 to 33) or the full ExampleComplete suite (34). It repeats until 0 is entered. main holds
 * the Scanner for the whole session. Each pass prints the menu, parses one line, dispatches
 * through a switch and then waits for Enter, so a scenario's output stays visible before the menu
 * reappears. printMenu only prints the fixed list.
 */
package co.alvovio.ankasecure.sdk.examples;

import java.util.Scanner;

/**
 * Simple interactive console menu to execute individual example scenarios (1 – 33)
 * or the complete suite (34).
 */
public final class ExampleMenu {

    private ExampleMenu() {
        // prevent instantiation
    }

    public static void main(String[] args) {
        // Try-with-resources closes the Scanner when the loop ends, which also closes System.in,
        // before Bye! is printed. At end of input nextLine throws NoSuchElementException, which is
        // not caught here and ends main.
        try (Scanner scanner = new Scanner(System.in)) {
            boolean exit = false;

            // One iteration per prompt; only choice 0 sets exit.
            while (!exit) {
                printMenu();
                System.out.print("Choose an example (0 = exit): ");
                int choice;
                try {
                    // trim lets input such as " 7 " parse; an empty line, non-numeric text or a
                    // value outside int range throws NumberFormatException.
                    choice = Integer.parseInt(scanner.nextLine().trim());
                } catch (NumberFormatException nfe) {
                    System.out.println("✗ Please enter a valid number.");
                    // continue skips the dispatch and the Enter pause, so the menu and prompt
                    // reprint at once.
                    continue;
                }

                // Scenarios run synchronously on this thread, and the loop resumes only when the
                // chosen main returns; numbers outside 0 to 34, negatives included, fall to
                // default.
                switch (choice) {
                    case 0 -> exit = true;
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
                    // 34 runs every scenario again through ExampleComplete, which prints its own
                    // summary before control returns here.
                    case 34 -> ExampleComplete.main(new String[]{});
                    default -> System.out.println("✗ Unknown selection.");
                }

                // The pause follows every non-exit choice, unknown selections included, and
                // consumes one whole line whatever is typed.
                if (!exit) {
                    System.out.println("\nPress Enter to continue…");
                    scanner.nextLine();
                }
            }
        }
        System.out.println("Bye!");
    }

    private static void printMenu() {
        // The text block's common indentation is stripped, so entries print from the first column;
        // the closing quotes share the last line, so the block has no trailing newline and println
        // supplies the only one.
        System.out.println("""
                ========================================
                     AnkaSecure SDK - Example Menu
                ========================================
                1   ExampleScenario1  : Asymmetric Encrypt/Decrypt (Streaming)
                2   ExampleScenario2  : Sign/Verify (Streaming)
                3   ExampleScenario3  : Symmetric Encrypt/Decrypt (Streaming)
                4   ExampleScenario4  : Asymmetric Re-encrypt (Streaming)
                5   ExampleScenario5  : ML-KEM-512 Encrypt/Decrypt (Non-Streaming)
                6   ExampleScenario6  : ML-DSA-87 Sign/Verify (Non-Streaming)
                7   ExampleScenario7  : AES-256 Encrypt/Decrypt (Non-Streaming)
                8   ExampleScenario8  : P-521 -> ML-KEM-768 Re-encrypt (Non-Streaming)
                9   ExampleScenario9  : RSA-2048 -> ML-DSA-65 Re-sign (Non-Streaming)
                10  ExampleScenario10 : Asymmetric Public-Key Utility
                11  ExampleScenario11 : ML-DSA-87 Sign and Verify (Utility)
                12  ExampleScenario12 : Re-sign Stream (RSA-2048 -> FALCON-1024)
                13  ExampleScenario13 : PKCS#12 Import and Sign/Encrypt
                14  ExampleScenario14 : Key Revocation Validation (ML-KEM-768)
                15  ExampleScenario15 : ML-DSA-87 Sign/Verify (Streaming)
                16  ExampleScenario16 : ML-KEM-1024 Encrypt/Decrypt (Streaming)
                17  ExampleScenario17 : Immediate Key Rotation and Metadata
                18  ExampleScenario18 : On-the-fly Limits / Lifetime Patch
                19  ExampleScenario19 : Supported-Algorithm Discovery
                20  ExampleScenario20 : In-memory JWE/JWS Quick-start
                21  ExampleScenario21 : Compact-token Rotation (Re-encrypt)
                22  ExampleScenario22 : Detached-JWS Stream Verification
                23  ExampleScenario23 : RSA-2048 -> ML-KEM-768 Immediate Rotation
                24  ExampleScenario24 : Sign-Then-Encrypt Nested Operations
                25  ExampleScenario25 : External Key Interoperability
                26  ExampleScenario26 : PKCS#7 to JOSE Migration
                27  ExampleScenario27 : Key Lifecycle with Revocation
                28  ExampleScenario28 : Export and Share Public Keys
                29  ExampleScenario29 : Composite Hybrid Keys (HYBRID_KEM + COMPOSITE_SIGNATURE)
                30  ExampleScenario30 : Regulatory Compliance Templates (BSI/ANSSI/ETSI/NIST)
                31  ExampleScenario31 : Security Level Matching and Validation
                32  ExampleScenario32 : KDF Comparison (HKDF/KMAC/CatKDF/CasKDF)
                33  ExampleScenario33 : Builder API Showcase (4 Construction Methods)
                34  ExampleComplete   : Run All Examples (Complete Suite with Summary)
                0   Exit
                ========================================""");
    }
}
