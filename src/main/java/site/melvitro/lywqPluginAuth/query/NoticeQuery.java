package site.melvitro.lywqPluginAuth.query;

import lombok.Data;

/**
 * The JSON body of a notice mailed to a plugin's users.
 */
@Data
public class NoticeQuery {

    private String noticeTitle;

    private String noticeContent;
}
