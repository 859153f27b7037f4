/*
 * Spring Data derives both queries from the method names, matching on the username primary key.
 */
package de.brametor.mailarchive.bennoauth.user;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, String> {
    User findByUsername(String username);

    boolean existsByUsername(String userName);
}
