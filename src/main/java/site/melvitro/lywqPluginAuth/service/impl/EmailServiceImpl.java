/*
 * Sends HTML mail with the SMTP settings that Halo's mail notifier keeps in a secret. sendEmail
 * fetches that secret, takes the notifier JSON from its string data and reads its sender object;
 * when the secret or entry is absent, or the sender is not enabled, the Mono simply completes
 * empty. Otherwise send builds a fresh mail sender from those settings and delivers on a bounded
 * elastic thread, keeping blocking SMTP I/O off the reactive event loop. Delivery errors are
 * logged and not emitted, so callers see completion either way.
 */
package site.melvitro.lywqPluginAuth.service.impl;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;

import site.melvitro.lywqPluginAuth.service.EmailService;

/**
 * Sends mail through the SMTP server set in Halo's mail notifier.
 */
@Service
public class EmailServiceImpl implements EmailService {

    private static final Logger log = LoggerFactory.getLogger(EmailServiceImpl.class);

    /**
     * Halo's secret of notifier settings, and the key of the mail notifier's JSON in it.
     */
    private static final String NOTIFIER_SECRET_NAME = "notifier-setting-secret";

    private static final String EMAIL_NOTIFIER_KEY = "default-email-notifier.json";

    private final ReactiveExtensionClient reactiveExtensionClient;

    public EmailServiceImpl(ReactiveExtensionClient reactiveExtensionClient) {
        this.reactiveExtensionClient = reactiveExtensionClient;
    }

    @Override
    public Mono<Void> sendEmail(String to, String subject, String content) {
        // The secret is read again on every call, so changes to the notifier settings apply to the
        // next mail without a restart.
        return reactiveExtensionClient.fetch(Secret.class, NOTIFIER_SECRET_NAME)
            .mapNotNull(secret -> secret.getStringData() == null ? null
                : secret.getStringData().get(EMAIL_NOTIFIER_KEY))
            .map(json -> JSONUtil.parseObj(json).getJSONObject("sender"))
            .filter(sender -> {
                // getBool defaults to false, so a sender without an enable flag counts as
                // disabled; the subject is logged and nothing is sent.
                if (!sender.getBool("enable", false)) {
                    log.warn("邮件通知未启用，邮件未发送：{}", subject);
                    return false;
                }
                return true;
            })
            .flatMap(sender -> Mono.fromRunnable(() -> send(sender, to, subject, content))
                .subscribeOn(Schedulers.boundedElastic()))
            .then();
    }

    private void send(JSONObject sender, String to, String subject, String content) {
        // A new sender is built for each mail, so no connection or setting is shared between
        // calls.
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost(sender.getStr("host"));
        mailSender.setPort(sender.getInt("port"));
        mailSender.setUsername(sender.getStr("username"));
        mailSender.setPassword(sender.getStr("password"));
        mailSender.setDefaultEncoding(StandardCharsets.UTF_8.name());
        Properties properties = mailSender.getJavaMailProperties();
        // Authentication is always switched on, so the username and password from the notifier
        // settings are always offered to the server.
        properties.put("mail.smtp.auth", "true");
        // SSL enables implicit TLS, TLS enables STARTTLS, and NONE or any other value leaves the
        // connection unencrypted.
        String encryption = sender.getStr("encryption", "NONE");
        if ("SSL".equals(encryption)) {
            properties.put("mail.smtp.ssl.enable", "true");
        } else if ("TLS".equals(encryption)) {
            properties.put("mail.smtp.starttls.enable", "true");
        }
        try {
            MimeMessage message = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message, StandardCharsets.UTF_8.name());
            helper.setFrom(sender.getStr("sender"), sender.getStr("displayName", ""));
            helper.setTo(to);
            helper.setSubject(subject);
            // true marks the content as HTML rather than plain text.
            helper.setText(content, true);
            mailSender.send(message);
        } catch (Exception e) {
            // The error is logged with the recipient and not rethrown, so sendEmail still
            // completes normally after a failed delivery.
            log.error("邮件发送失败：{}", to, e);
        }
    }
}
