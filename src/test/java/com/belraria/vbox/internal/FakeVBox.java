package com.belraria.vbox.internal;

import com.belraria.vbox.IVBoxManageCmd;
import com.belraria.vbox.VBoxVersion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * A VirtualBox of the given version whose VBoxManage records each call and gives the queued
 * answers in turn (no output once they run out).
 */
class FakeVBox extends VBoxSystem {
    final List<List<String>> calls = new ArrayList<List<String>>();
    final Deque<String[]> answers = new ArrayDeque<String[]>();

    FakeVBox(int major, int minor) {
        assumeVersion(new VBoxVersion(major, minor, 0));
    }

    FakeVBox answer(String... lines) {
        answers.add(lines);
        return this;
    }

    @Override
    public IVBoxManageCmd getVBoxManage() {
        return new AbstractManage(this) {
            @Override
            public String[] run(String... args) {
                calls.add(Arrays.asList(args));
                return answers.isEmpty() ? new String[0] : answers.poll();
            }
        };
    }
}
