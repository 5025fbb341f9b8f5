/*
 * Reads Halo core User extensions. It can fetch a single user by name, list the users whose names
 * appear in a given list, and collect those users' distinct emails. The email method is built on
 * the list method, so both apply the same name filter.
 */
package site.melvitro.lywqPluginAuth.service.impl;

import cn.hutool.core.util.ObjectUtil;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.lywqPluginAuth.service.UserService;

@Service
@AllArgsConstructor
public class UserServiceImpl implements UserService {

    private final ReactiveExtensionClient reactiveExtensionClient;

    @Override
    public Mono<User> findByName(String name) {
        return reactiveExtensionClient.fetch(User.class, name);
    }

    @Override
    public Mono<ListResult<User>> listByUserNames(List<String> userNames){
        // A null or empty name list matches no users, rather than all of them.
        Predicate<User> userPredicate = user -> {
            if(ObjectUtil.isEmpty(userNames)){
                return false;
            }
            // Matching uses the metadata name, and List.contains makes it exact and
            // case-sensitive.
            return userNames.contains(user.getMetadata().getName());
        };
        return reactiveExtensionClient.list(User.class,
                userPredicate, null,
                0, 0);
    }

    @Override
    public Mono<List<String>> listEmailByUserNames(List<String> userNames) {
        // Duplicate emails collapse and the first-seen order is kept, so users a and b sharing one
        // email and c with another give two entries.
        return listByUserNames(userNames).flatMap(listResult -> {
            return Mono.just(listResult.get().map(user -> user.getSpec().getEmail())
                    .distinct()
                    .collect(Collectors.toList()));
        });
    }
}
