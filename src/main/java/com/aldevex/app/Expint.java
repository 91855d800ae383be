package com.aldevex.app;

/**
 * The state of the interest between the member and a profile, as the server sends it. status: 0
 * none, 1 sent by the member, 2 received and waiting for an answer, 3 accepted by the other
 * member, 4 declined by the other member, 5 accepted by the member, 6 declined by the member.
 */
public class Expint {
    public static final int RECEIVED = 2;

    public int status;
    public String text;
    public String date;
}
