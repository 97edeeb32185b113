/*
 * Carries one request and its answer in a single type: the sender sets cmd, subcmd and val, and
 * the answer is read through getErr and getVal. ValEntity is one flat set of string fields
 * covering every command, so each call fills only the few it needs and the rest stay null. The
 * accessors show direction: fields with only setters are sent, fields with only getters such as
 * head_img and download are read, and profile fields have both because they are shown and saved.
 */
package com.belvelix.app.http;

/**
 * The request and answer of the server's API: {cmd, subcmd, val} goes out as the form field
 * "input", {err, val} comes back; err "0" means success.
 */
public class PacaBean {
    /**
     * The command group, such as "mresult" for the message board.
     */
    private String cmd;
    /**
     * The operation within the group, such as "addMessage".
     */
    private String subcmd;
    /**
     * Kept as text, so success is checked by comparing with the string "0", not a number.
     */
    private String err;
    /**
     * The same val type serves both the request and the answer.
     */
    private ValEntity val;

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setSubcmd(String subcmd) {
        this.subcmd = subcmd;
    }

    public String getErr() {
        return err;
    }

    public ValEntity getVal() {
        return val;
    }

    public void setVal(ValEntity val) {
        this.val = val;
    }

    /**
     * Every value is a String, numbers such as age, page and version included; the test server
     * stores sex as "1", not 1. The keys it reads, such as message_id, company and head_img, match
     * these field names, so renaming a field changes the key the server sees.
     */
    public static class ValEntity {
        private String name;
        private String sex;
        private String age;
        private String height;
        private String weight;
        private String glu;
        private String glu1;
        private String fins1;
        private String fins2;
        private String ghb;
        private String ex_time;
        private String md5Vlaue;
        /**
         * For addMessage this is the result id, which the server stores as the message's resultid.
         */
        private String id;
        private String message;
        /**
         * For a reply, this is the ID of the message being answered; replying to the board's first
         * row sends "12", the ID of that row.
         */
        private String message_id;
        private String pid;
        /**
         * The page number, sent as text like every other value.
         */
        private String page;
        private String version;
        /**
         * The profile screen refuses to save when this is empty.
         */
        private String username;
        private String nickname;
        private String phone;
        private String email;
        private String password;
        private String company;
        private String department;
        private String degree;
        private String academictitle;
        private String graduateschool;
        private String graduateschool2;
        private String graduateschool3;
        private String achivement;
        /**
         * The name the server gave an uploaded head image; the profile test expects it to end up
         * in head_img after a save.
         */
        private String save_name;
        private String head_img;
        private String download;

        public void setName(String name) {
            this.name = name;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getAge() {
            return age;
        }

        public void setAge(String age) {
            this.age = age;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public void setWeight(String weight) {
            this.weight = weight;
        }

        public void setGlu(String glu) {
            this.glu = glu;
        }

        public void setGlu1(String glu1) {
            this.glu1 = glu1;
        }

        public void setFins1(String fins1) {
            this.fins1 = fins1;
        }

        public void setFins2(String fins2) {
            this.fins2 = fins2;
        }

        public void setGhb(String ghb) {
            this.ghb = ghb;
        }

        public void setEx_time(String ex_time) {
            this.ex_time = ex_time;
        }

        public void setMd5Vlaue(String md5Vlaue) {
            this.md5Vlaue = md5Vlaue;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setMessage_id(String message_id) {
            this.message_id = message_id;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public void setPage(String page) {
            this.page = page;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public String getDegree() {
            return degree;
        }

        public void setDegree(String degree) {
            this.degree = degree;
        }

        public String getAcademictitle() {
            return academictitle;
        }

        public void setAcademictitle(String academictitle) {
            this.academictitle = academictitle;
        }

        public String getGraduateschool() {
            return graduateschool;
        }

        public void setGraduateschool(String graduateschool) {
            this.graduateschool = graduateschool;
        }

        public String getGraduateschool2() {
            return graduateschool2;
        }

        public void setGraduateschool2(String graduateschool2) {
            this.graduateschool2 = graduateschool2;
        }

        public String getGraduateschool3() {
            return graduateschool3;
        }

        public void setGraduateschool3(String graduateschool3) {
            this.graduateschool3 = graduateschool3;
        }

        public String getAchivement() {
            return achivement;
        }

        public void setAchivement(String achivement) {
            this.achivement = achivement;
        }

        public String getSave_name() {
            return save_name;
        }

        public void setSave_name(String save_name) {
            this.save_name = save_name;
        }

        public String getHead_img() {
            return head_img;
        }

        public String getDownload() {
            return download;
        }
    }
}
