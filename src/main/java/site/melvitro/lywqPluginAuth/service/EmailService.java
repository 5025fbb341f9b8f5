package site.melvitro.lywqPluginAuth.service;

import reactor.core.publisher.Mono;

public interface EmailService {

    /**
     * Sends the HTML content to one address through Halo's mail notifier.
     */
    Mono<Void> sendEmail(String to, String subject, String content);
}
