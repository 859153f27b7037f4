package de.brametor.mailarchive.bennoarchive.removedocument;

import de.brametor.mailarchive.bennoarchive.exception.NoPermissionToDeleteException;
import de.brametor.mailarchive.bennoarchive.exception.PasswordFileNotFoundException;
import de.brametor.mailarchive.bennoarchive.exception.PasswordNotMatchException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The secret file is read once, in the constructor, so later changes to the file are not seen by
 * this instance.
 */
public class RemoveAuthorization {

	private Path archiveSecretFile;

	// Ob es erlaubt ist etwas zu loschen
	private boolean deletePermission;

	private String secretPassword;

	private boolean existsSecretFile = true;

	/**
	 * 
	 * @param archiveSecretFile
	 * @param deletePermission
	 */
	public RemoveAuthorization(String archiveSecretFile, boolean deletePermission) {
		this.archiveSecretFile = Paths.get(archiveSecretFile);
		this.deletePermission = deletePermission;
		// Must follow the path assignment; the password is read only when the file exists.
		existsSecretFile();
	}

	private void existsSecretFile() {
		if (!Files.exists(archiveSecretFile)) {
			existsSecretFile = false;
		} else {
			setSecretPassword();
		}
	}

	private void setSecretPassword() {
		try (BufferedReader archiveSecret = Files
				.newBufferedReader(archiveSecretFile)) {
			String password;

			// Only the first line counts as the password; an empty file leaves secretPassword
			// null.
			if ((password = archiveSecret.readLine()) != null) {
				secretPassword = password;
			}
		} catch (IOException e) {
			// A read error leaves no password, so every check then ends in
			// PasswordNotMatchException although the file exists.
			secretPassword = null;
		}
	}

	/**
	 * @return secretPassword
	 */
	public String getSecretPassword() {
		return secretPassword;
	}

	/**
	 * Es wird geprueft ob das eingegebene Passwort dem internen Passwort
	 * entspricht Es wird geprueft ob die loschung erlaubt ist
	 * 
	 * @param inputPassword
	 * @return true wenn passwort in Ordnung ist
	 * @throws NoPermissionToDeleteException
	 * @throws PasswordNotMatchException
	 * @throws PasswordFileNotFoundException
	 */
	public boolean checkAuthorizationForDeleting(String inputPassword)
			throws PasswordNotMatchException, PasswordFileNotFoundException,
			NoPermissionToDeleteException {
		// Checks run as: file present, then permission, then password. The method either returns
		// true or throws; it never returns false.
		if (existsSecretFile) {
			if (deletePermission) {
				if (secretPassword != null && secretPassword.equals(inputPassword)) {
					return true;
				} else {
					throw new PasswordNotMatchException(inputPassword);
				}
			} else {
				throw new NoPermissionToDeleteException();
			}
		} else {
			throw new PasswordFileNotFoundException();
		}
	}

}
