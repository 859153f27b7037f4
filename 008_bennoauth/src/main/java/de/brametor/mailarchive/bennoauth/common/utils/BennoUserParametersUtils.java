package de.brametor.mailarchive.bennoauth.common.utils;

import de.brametor.mailarchive.bennoauth.authentication.BennoUserParameter;
import de.brametor.mailarchive.bennoauth.user.User;

/**
 * Utils to interact with the BennoUserParameter Class
 */
public class BennoUserParametersUtils {
  private BennoUserParametersUtils() {
  }

  /**
   * Merges the additional parameters (containers, mails and filters) of an user
   * from the BennoUserParameter-Object into the User-Object
   *
   * @param user               the {@link User} to update
   * @param bennoUserParameter the {@link BennoUserParameter} with additional user
   *                           parameters
   * @return the BennoUserParameter-Object with merged user parameters
   */
  public static BennoUserParameter mergeUserAndBennoUserParameters(User user, BennoUserParameter bennoUserParameter) {
    // The user's container, email and filter collections are extended in place, so the caller's
    // User object changes too.
    user.getContainer().addAll(bennoUserParameter.getContainers());
    user.getEmail().addAll(bennoUserParameter.getMails());
    user.getFilter().addAll(bennoUserParameter.getFilter());
    // The result is rebuilt from the updated user, not from the passed parameter object.
    return new BennoUserParameter(user);
  }
}
