package de.brametor.mailarchive.s3tool.Utils;

import de.brametor.mailarchive.s3tool.Output.Output;

import java.util.Scanner;

/**
 * Utility class for handling user requests related to the removal of objects or containers
 * within the s3tool application. Provides methods to confirm removal requests
 * via user input through the console.
 *
 * <p>It allows for confirming the deletion of either containers or mail objects by prompting
 * the user for confirmation before proceeding with the deletion.</p>
 */
public final class RemoveRequest {

    /**
     * Prompts the user to confirm the deletion of a container.
     *
     * @param bennoContainer the name of the container to be deleted
     * @return true if the user confirms the deletion, false otherwise
     */
    public static boolean removeRequest(String bennoContainer) {
        boolean remove;

        // Closing the scanner also closes System.in. After one confirmation has been read, later
        // prompts in the same process get no input.
        try (Scanner scanner = new Scanner(System.in)) {
            Output.printMessage("Do you want to delete the container " + bennoContainer + "? Type 'yes' to proceed.");
            // When input has already ended, nextLine throws NoSuchElementException instead of
            // returning a refusal.
            String input = scanner.nextLine();
            // Only "yes" in any letter case confirms. "y", an empty line, or "yes" with
            // surrounding spaces all count as no.
            remove = input.equalsIgnoreCase("yes");
        }

        return remove;
    }

    /**
     * Prompts the user to confirm the deletion of a specific mail object from a container.
     *
     * @param bennoContainer the name of the container containing the mail object
     * @param bennoId the identifier of the mail object to be deleted
     * @return true if the user confirms the deletion, false otherwise
     */
    public static boolean removeRequest(String bennoContainer, String bennoId) {
        boolean remove;

        try (Scanner scanner = new Scanner(System.in)) {
            Output.printMessage("Do you want to delete the mail " + bennoId + " from container " + bennoContainer
                + "? Type 'yes' to proceed.");
            String input = scanner.nextLine();
            // The same rule applies as for containers: only "yes" in any letter case confirms
            // deletion.
            remove = input.equalsIgnoreCase("yes");
        }

        return remove;
    }

}
