/*
 * Declares reactive reads of Halo users: one by name, several by names, or only the mail addresses
 * of several names.
 */
package site.melvitro.lywqPluginAuth.service;

import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ListResult;

public interface UserService {

    Mono<User> findByName(String name);

    Mono<ListResult<User>> listByUserNames(List<String> userNames);

    Mono<List<String>> listEmailByUserNames(List<String> userNames);
}
