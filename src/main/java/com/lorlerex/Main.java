/*
 * Entry point. When [database] fix equals 1, it first runs one synchronous fix() pass, then
 * schedules IprsImage to start at once and repeat.
 */
package com.lorlerex;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

  public static void main(String[] args) {
    final Logger logger = LoggerFactory.getLogger(Main.class.getSimpleName());
    int fixFlag = Config.getIntProperty("database", "fix");
    if(fixFlag == 1){
        new IprsImage().fix();
    }

    Timer timer = new Timer();
    // Fixed-delay scheduling starts each run one second after the previous one finishes, so passes
    // never overlap. The non-daemon timer thread keeps the JVM alive after main returns.
    timer.schedule(new IprsImage(), 0, 1 * 1000);
    logger.info("Everything done all gears in place lets get rolling ");
  }

}
