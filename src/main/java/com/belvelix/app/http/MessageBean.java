/*
 * Read-only shape of a message-list answer. The fields have getters only, so they are filled by
 * name from the parsed JSON, and a message's replies reuse the same ListBean type.
 */
package com.belvelix.app.http;

import java.util.List;

/**
 * The answer of mresult/messageList and mresult/sublist: val.list holds the messages, each with
 * its replies in sublist.
 */
public class MessageBean {
    private ValBean val;

    public ValBean getVal() {
        return val;
    }

    public static class ValBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {
            /**
             * The answer spells this key in upper case as "ID", and the field name has to match it
             * exactly.
             */
            private String ID;
            private String resultid;
            private String ip;
            private String create_time;
            private String message;
            /**
             * A reply has every field a message has. When the answer carries no sublist this stays
             * null, since the field has no initializer.
             */
            private List<ListBean> sublist;

            public String getID() {
                return ID;
            }

            public String getResultid() {
                return resultid;
            }

            public String getIp() {
                return ip;
            }

            public String getCreate_time() {
                return create_time;
            }

            public String getMessage() {
                return message;
            }

            public List<ListBean> getSublist() {
                return sublist;
            }
        }
    }
}
