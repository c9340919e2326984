/*
 * Lists the backend deployments the app can target. Each entry carries a service host, a sign-in
 * host, a production flag, and the realm name and client id that pair with that sign-in host, all
 * exposed through BuildEnvironment.
 */
package com.renvator.evv.utils

/**
 * Every constructor property overrides a BuildEnvironment member, so code that holds only the
 * interface can read these values without naming an entry.
 */
enum class TellusEnvironment(override val host : String,
                             override val keyCloakHost : String,
                             override val isProduction : Boolean,
                             override val realmName : String,
                             override val clientId : String): BuildEnvironment {

    /**
     * DOWN and UAT carry identical values in all five fields. Code comparing by field cannot tell
     * them apart; only the entry itself or its name can.
     */
    DOWN("https://services.stg.backend.example",  "https://auth.stg.backend.example",  false, "evv-stg", "mobile-stg"),
    DEV("https://services.dev.backend.example",  "https://auth.dev.backend.example",  false, "evv-dev", "mobile-dev"),
    DEV_GOV("https://services.dev-gov.backend.example",  "https://auth.dev-gov.backend.example",  false, "evv-dev-gov", "mobile-dev-gov"),
    QA("https://services.qa.backend.example", "https://auth.qa.backend.example", false, "evv-qa", "mobile-qa"),
    QA_GOV("https://services.qa-gov.backend.example","https://auth.qa-gov.backend.example", false, "evv-qa-gov", "mobile-qa-gov"),
    UAT("https://services.stg.backend.example", "https://auth.stg.backend.example",  false, "evv-stg", "mobile-stg"),
    STAGE("https://services.staging.backend.example", "https://auth.staging.backend.example",  false,  "evv-staging", "mobile-staging"),
    DEMO("https://services.evv2demo.backend.example",  "https://auth.evv2demo.backend.example",  false,  "evv-evv2demo", "mobile-evv2demo"),
    SECAUDIT("https://services.secaudit.backend.example",  "https://auth.secaudit.backend.example",  false,  "evv-secaudit", "mobile-secaudit"),
    /**
     * PROD is the only entry whose isProduction is true.
     */
    PROD("https://services.backend.example",  "https://auth.backend.example",  true, "evv", "mobile"),
    /**
     * LOCAL is the stand-in backend and sign-in server in stubs/ (java stubs/Server.java) on this
     * machine; it comes after PROD so that stored indices keep their meaning.
     */
    LOCAL("http://127.0.0.1:8089",  "http://127.0.0.1:8089",  false, "evv-local", "mobile-local");
}
