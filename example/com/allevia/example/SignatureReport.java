package com.allevia.example;

import com.allevia.verify.VerifyManager;
import com.facebook.react.bridge.ReactContext;

import java.io.File;

/**
 * Prints the report on a signature file and whether it passes.
 * Arguments: the signed file, the app's files folder (holding certificates/), and, for a detached
 * signature, the signature file.
 */
public class SignatureReport {
    public static void main(String[] args) throws Exception {
        VerifyManager manager = new VerifyManager();
        ReactContext context = new ReactContext(new File(args[1]));
        String sign = args.length > 2 ? args[2] : "";
        System.out.println(manager.getSignInfo(args[0], sign, "", context).toString(2));
        System.out.println("verify: " + manager.verify(args[0], sign, "", context));
    }
}
