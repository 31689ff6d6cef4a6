/*
 * Plain mutable holder for one user's account and profile fields; callers fill it through setters
 * and pass it to TransferManager, whose requests carry the values as JSON, with the user name
 * under "username".
 */
package main;

public class UserInfo {

    public static final int MAIL = 1;

    private String userName;
    /**
     * Sent as "password" in the login request body.
     */
    private String passWord;
    private int gen;
    private String email;
    private String introduction;
    private String birth;
    private String fakeName;
    private String phone;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public int getgen() {
        return gen;
    }

    public void setGen(int gen) {
        this.gen = gen;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getFakeName() {
        return fakeName;
    }

    public String getPhone() {
        return phone;
    }
}
