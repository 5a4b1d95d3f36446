/*
 * Turns 94 fixed hex-digit literals into strings at load time by handing each one to
 * NativeBridge.transformString and storing the result in a public static final field. No method in
 * the class does any work. Everything runs in the static initializers, so the first outside read
 * of any field sets off all the calls in declaration order, and afterwards each field is a fixed
 * value read like any other static. The fields share nothing but that ordering. The class holds no
 * instance state, even though the compiler gives it a public no-argument constructor.
 */
package net.ixvatro.sqmk.android.lib.messages;

import net.ixvatro.sqmk.android.lib.utils.NativeBridge;

/** エンコード済み文字列クラス（読み込み時に復号する） */
public final class EncodedStrings {
    /**
     * Every field here is assigned exactly once, while this class is being initialized, by a call
     * to NativeBridge.transformString. Java runs these initializers top to bottom in declaration order. The
     * first read of any single field therefore runs all 94 calls, and the thread that first
     * touches the class bears the whole cost. The JVM initializes a class once and publishes the
     * result to every thread, so reads need no extra locking.
     */
    public static final String encodedText01 =
    NativeBridge.transformString("fd6462ee06d13015b4ab8f35cd667592296dc79dd68dcea62fad00000024");

    /**
     * If any transformString call throws, initialization of the whole class fails. The first access
     * surfaces ExceptionInInitializerError, and every later access in the same process gets
     * NoClassDefFoundError. No field can be read after that, not even one whose own call would
     * have succeeded.
     */
    public static final String encodedText02 =
    NativeBridge.transformString("edc477d845b8533f0fdbab9aa51afa054617ff47226365c85d5dddc800000038");

    /**
     * Each initializer is a method call rather than a literal, so none of these fields is a
     * compile-time constant. The compiler cannot copy the value into other classes, which means
     * every outside read goes through this class and can set off its initialization. For the same
     * reason, the fields cannot serve as switch case labels or annotation values.
     */
    public static final String encodedText03 =
    NativeBridge.transformString("51bae28966e4091ffccbf66c06a50599a5efbe06745f432f15a720d125146147dc6b8fb600000024");

    /**
     * If code reached from a transformString call reads a field of this class, it runs while initialization
     * is still in progress on the same thread. It then sees null for every field not yet assigned,
     * meaning this one and all that follow.
     */
    public static final String encodedText04 =
    NativeBridge.transformString("215de653592022be762e1a320c744414133e68ebebecf742b534bc900a7be15e909600000028");

    /**
     * Once initialization has finished, reading a field is an ordinary static load with no call
     * into NativeBridge. The final modifier keeps the value fixed for the rest of the process, so
     * caching it in a local or another field gives the same string.
     */
    public static final String encodedText05 =
    NativeBridge.transformString("c869d94ed7bc573719564fdee3ef63d105a72d9a1e140c734a2c366b692e0fe496a4a7541bf7c1e400000048");

    /**
     * Writing EncodedStrings.class, or naming the class only as a type, does not start
     * initialization. The calls run on the first read of a field, or through reflection such as
     * Class.forName with initialization requested. This decides where in startup the cost of all
     * the calls lands.
     */
    public static final String encodedText06 =
    NativeBridge.transformString("bf88c60829c143c240c354c454c55ec65ac7507ce678a522dc88e9c6ab9aef09c94b76dc43ce0000002c");

    /**
     * A second thread that reads a field while the first is still running these initializers
     * blocks until they all finish or fail. On success it sees every assigned value and never
     * observes a partly filled class.
     */
    public static final String encodedText07 =
    NativeBridge.transformString("d9d51909dfcc9f06ff807aaab184dd8f764bbda9b8bc629385539d33adb3bdd35cfd0dd30000002a");

    /**
     * Code reached from transformString must therefore not wait on another thread that reads this
     * class. That thread stays parked behind the initialization the waiting thread is still
     * running, so neither can proceed.
     */
    public static final String encodedText08 =
    NativeBridge.transformString("516c8d839779d788d798e7a897c657d738aa524501b47e3736464962954e46f4ff613aff645469b848a60000002c");

    /**
     * Each call is passed only its own literal. No earlier field is read or passed along, so
     * within this class one field's value never feeds into another's.
     */
    public static final String encodedText09 =
    NativeBridge.transformString("51a625ac10939ec65e6e6e05002218907cf50a92004fe462ef3bd54e03e42ac43b74244ae3e40000003c");

    /**
     * The field's type is String, so this line compiles only if transformString is declared to
     * return String. No check of the returned value happens here: a null result would be stored
     * and handed to every caller as it is.
     */
    public static final String encodedText10 =
    NativeBridge.transformString("62751fbebf80630447aa38e16e833e3da6437a83123e387ce77dec7ee23bb4ef8d3ba2b430ad643873b000000044");

    public static final String encodedText11 =
    NativeBridge.transformString("9b28a8b6a24bb3f38c381261e0d75ef952e46d4da4a034ab00000024");

    public static final String encodedText12 =
    NativeBridge.transformString("4099d8bfc39116c5c27b559688cef942b571068117f127f1363146b15621668d8e37b09300000044");

    public static final String encodedText13 =
    NativeBridge.transformString("15b9db22f6464e7f844d465641566ba3ff6ea5d2009201810281039e0484058c206628bb00000044");

    public static final String encodedText14 =
    NativeBridge.transformString("637ebb44e25ccf61099104d7699efbbf0bbf1b3f2a3f3b1f4b4f5bfff62502c96e2a4808305bbcc5effa4928dda5c8fc00000038");

    public static final String encodedText15 =
    NativeBridge.transformString("05c1467834c244fd4a4c1a9d70dd0f87863cab032613fba3a689b32d6259d77823602ee7dc37ed577f4c71c800000054");

    public static final String encodedText16 =
    NativeBridge.transformString("9c363acefca239124ba983869960250bd22192b7d61f05482781c0a90145bf790d02f732c2fda30d631c1d83827d0000002e");

    public static final String encodedText17 =
    NativeBridge.transformString("63a9c876d6083af4285b9f2ceeb3016311c32073301340f3507361db80c0bd7bb165d9eee09685f256607ba800000054");

    public static final String encodedText18 =
    NativeBridge.transformString("9b9fdb8e9ad8ce97f322311d50fa14ad68336e9597cd49684c530000002c");

    public static final String encodedText19 =
    NativeBridge.transformString("53a24b91da5aba69ca79281156e2699db93139531e9f6bbe424573c7bffd02c4ff275274b551f627afe389d8f9e8c9f83a09fa191a29586a536900000054");

    public static final String encodedText20 =
    NativeBridge.transformString("fb7d9bd7ff7f3df200b211d220e230d241c25ef26e527e7ff590b27d133e1731e6f8a3ba9c380000002c");

    public static final String encodedText21 =
    NativeBridge.transformString("20c208f0ac3ef431b51e8697157fb413d5f0bb4b2a0d220b31070000001c");

    public static final String encodedText22 =
    NativeBridge.transformString("8d0c90585291b28b69bca6749e759a768777817882798e7a887b9cd6c7f4e59a30719613d6252da1be7eb6e07ca0d18400000048");

    public static final String encodedText23 =
    NativeBridge.transformString("a8aec3a31515bd4322084ce3b59434f3f4578b0c23d42d2200000020");

    public static final String encodedText24 =
    NativeBridge.transformString("46bec94db7e94d7ffad03424faf2e847b30d148b34faca300000001e");

    public static final String encodedText25 =
    NativeBridge.transformString("9d69d7d83782f332c862d972e8d2f94308d319a32993382348335835fbdb54501a2f78349b2d0000003e");

    public static final String encodedText26 =
    NativeBridge.transformString("fa214997cd3b966ccfd9febafc9b884ff1bb27d10c3b22af26b3c76607770587a688f389e78af08bf18c1e99d86d00000050");

    public static final String encodedText27 =
    NativeBridge.transformString("b8221802b300b40bb501b603e963bc41f5247b6c17cb4ffbaf2db0058bb181a30000002a");

    public static final String encodedText28 =
    NativeBridge.transformString("cea645a174251edf6d39f29cdba337afebe7c851dcc925270000001c");

    /**
     * Class initialization runs at most once per class loader. If a second loader also loads this
     * class, that copy runs all the calls again and holds its own separate set of fields.
     */
    public static final String encodedText29 =
    NativeBridge.transformString("faac976921d40b78bc2afcee14c813b9a185d7f739239808c1122d02e5b79b9c1599d8e9ca668a77791a68a700000032");

    public static final String encodedText30 =
    NativeBridge.transformString("a9a2182abb870aeae4bd28f321fa39ce068d740f01528bd269ba27a200000034");

    public static final String encodedText31 =
    NativeBridge.transformString("ae451a25e10e05be7f53beba62a999078969ed3ffc05c74425f3580b8d0ca10dbb0ebd0fbc10cbdde18100000044");

    public static final String encodedText32 =
    NativeBridge.transformString("241db3805e38b40a4df5a655b2a5c315d795e285f3f603f61246238633c642382c7fb27be40c92eff031b8bfbe2c343cbb58294ddf6d009000000062");

    public static final String encodedText33 =
    NativeBridge.transformString("1272163f5ce5785c7f48938c5b52cb8fd4ad14bc14ccc4dc34ec54fde441b1f400000032");

    public static final String encodedText34 =
    NativeBridge.transformString("f92e8f069b6b49f9b55ab60cb712b817b911baf4bbe3bcf7bdfabef1bff7c0ea29e5498fd694cb9c5943c1aeeff9b8c9259bfefc423f3979c1e50000005e");

    public static final String encodedText35 =
    NativeBridge.transformString("7279c1ca44fe8bff9d0084019702910467056c06600771087109770a6a2ce9213c9f804ad834ae4a7b64830c803100000056");

    public static final String encodedText36 =
    NativeBridge.transformString("fb4c8bf4f523b55b93ccac4df694056fe225fa96fb8ffc89fd9ffe8bae4df36434f4bb1eb90100000048");

    public static final String encodedText37 =
    NativeBridge.transformString("fbf8cb76f52800681168211830584081ee2cd212dde3f3057d1f95985a64a7a2985e7df700000044");

    public static final String encodedText38 =
    NativeBridge.transformString("8c937d339f7494759aa55f2836873801a19d9e108803b0eb8f0c13c7c00f638d71fda6b377d20000003a");

    public static final String encodedText39 =
    NativeBridge.transformString("57aa87ea578f59904eca4350fcd54ec5bd2f4072a47c96bc286d0000001e");

    public static final String encodedText40 =
    NativeBridge.transformString("de274ef1d324d427d52ed624688a83b824a85c26ed0e2eb5a7c4cd71b46b0000002a");

    public static final String encodedText41 =
    NativeBridge.transformString("739d92b46a2ca8b0fc139c5c5f11acc3ffb2533b542b553d252476cbe441d92d44a8bc9b00000032");

    public static final String encodedText42 =
    NativeBridge.transformString("9d28c47902d6a2e6d2f7ae5045915639db0d891df377e0661708b3d3b0aaed38192e7d290000003e");

    /**
     * The fields are final and filled only through NativeBridge. Loading this class in a test or
     * tool therefore needs a working NativeBridge.transformString, and this class offers no other
     * way to supply the values.
     */
    public static final String encodedText43 =
    NativeBridge.transformString("56d0363c55dfa345eacd35ba11bb1fbc0c554f23a5820587440a1b1a789c0000003a");

    public static final String encodedText44 =
    NativeBridge.transformString("d82af2ec72d5dd0185029e03800499059f0686a28b840e3fd1e71ff2417c3d89d9d92aabbca801a0b922e52300000054");

    public static final String encodedText45 =
    NativeBridge.transformString("72141214720e730800da7ae3de11b1724ca05012202866b86a306df13a0e045da3c20ef492e372cd6d166e046f1ea7e0d1df00000056");

    public static final String encodedText46 =
    NativeBridge.transformString("8b7b83c7005eb6e68cc2883715b4552f1f5006d0e5d1f2d2fa9608c4838042f600000040");

    public static final String encodedText47 =
    NativeBridge.transformString("d9a519d4db154a5e01881b2eb1393a210942f4f4a94f5614bdf82afdc360d504d604d71dd81b5d79116600000042");

    public static final String encodedText48 =
    NativeBridge.transformString("8d3fa010581458412e91a7b6a8ada9adaab5abbdacb0adba6ce58197946a55e8d75616c7efe962ae3936c3c3577800000040");

    public static final String encodedText49 =
    NativeBridge.transformString("ea3c88fdc39e53af73be73ce03de43effa9459c7a26ecfbec725b38971d4c20bda3cf6310000003a");

    public static final String encodedText50 =
    NativeBridge.transformString("21acfcd1fe0bacae36ef4dd6358fb22bb337b43eb52f77b8b4e3d7ab00000022");

    public static final String encodedText51 =
    NativeBridge.transformString("17e60ee68e1fee2efe3e8e4f2e5ebc0cb2c9844bacd8ac74e700420609c52e92bc9e99818df712300db84dcf7dde2dee8cedefef00000050");

    public static final String encodedText52 =
    NativeBridge.transformString("15562b4ff2954890f633cd42f6e252bdf416d886a5ae481179c1b7b1c6e1d681e751f6d2c0a6cbd20000004a");

    public static final String encodedText53 =
    NativeBridge.transformString("c9936d49888310b50349dc4af84be34ca74de44efd4fea50e951f252f353f3b7e48ea8e0688a51105c8a4d9000000034");

    public static final String encodedText54 =
    NativeBridge.transformString("d9f04928dce15e4564f154f8c3ae2aeaaaf4195378e21eb212f7c1bded7dfd1e0c7e1d3e2ddec30dea360000004e");

    public static final String encodedText55 =
    NativeBridge.transformString("c8cd9d51917e9414ec20f73e0ebbb56c8c2366e373b380139153a0744303fc81b8155ccb00000032");

    public static final String encodedText56 =
    NativeBridge.transformString("9a112a8c9ec4ded75ee79ef6af06d2e4fda094162bf7e4589cd13aaec05800000032");

    public static final String encodedText57 =
    NativeBridge.transformString("42c9f0466a047ab48bc49a34ab04bb54cb64db84ebc4fa550a3138c167ae598364ee2b7e704c55671de8f5c346643831407b59e507820000005e");

    public static final String encodedText58 =
    NativeBridge.transformString("b8c8b46b78b0434a444645474653cc5423ad1d944a907bb9d7f400ce2c8c00000026");

    /**
     * Adding a field anywhere in the list inserts its call at that point in the load-time
     * sequence. Appending it after the last field keeps every existing call in its current
     * position.
     */
    public static final String encodedText59 =
    NativeBridge.transformString("56c124707c36fc4762dc285f852bee26b84e83b545d9e3e893769e8c318700000022");

    public static final String encodedText60 =
    NativeBridge.transformString("568de6ec5fd0470af16ceefdd6712a06298c2a9e2b9a2c882d9840b1a8c000000034");

    public static final String encodedText61 =
    NativeBridge.transformString("060bddd8b4cf14dd2c4d9b3fbe7a64ad2d896e4fd01572e39020d01a642690476f931b75406c407d108cd09df0ad50bdcd40dc0d00000060");

    public static final String encodedText62 =
    NativeBridge.transformString("8d38dbffecb5c341bd553c1dbbd42e44f2b815db1f1096836503c6ec9dac5913f9233933f9432950a5c8f83f00000032");

    public static final String encodedText63 =
    NativeBridge.transformString("733d967e23a723b7a3c65096ef6310cb16115ec1b25bee3a7ac8b2deeb5e3c680b36753700000044");

    public static final String encodedText64 =
    NativeBridge.transformString("edc47db4ed6628328e92e2a1ea4211d5aa82c35524ae9d4a1594e94bea6eae1b770d0000002a");

    public static final String encodedText65 =
    NativeBridge.transformString("5650367c5de6bf61a88a51b3dd35becda5ff13325b3353344035859e33160000002e");

    public static final String encodedText66 =
    NativeBridge.transformString("037b817c28d984ab10d5ccfb022a302b3b2c2c2d0c2e170bf047e506bd06f2f20000003a");

    public static final String encodedText67 =
    NativeBridge.transformString("cfdb8ba6845a95baa47ab58ac50372d986e854956e40d8e10ce5b70be89000000028");

    public static final String encodedText68 =
    NativeBridge.transformString("a8b13adb89b26082765286c29791392e9dbe81d0f91259350000001e");

    public static final String encodedText69 =
    NativeBridge.transformString("8d7bea67f965ecd130c36c6ecf4ede2eefbefe5f0e3f1f8f2f8d9b7a4ecb46000dfca8c281bb3f3c089f607800000054");

    public static final String encodedText70 =
    NativeBridge.transformString("c97af8bad6fbe79bf7fc064c161c261810d6607a2948c53e13ceab8375e143849c62c40553e5e25d099029e438a5e4aa7dbb0000005e");

    public static final String encodedText71 =
    NativeBridge.transformString("743479a0aa1c8f2a2fde45b2e23b84e644347b248a449b14aa84ba14cbc35d6d6bfa00000026");

    public static final String encodedText72 =
    NativeBridge.transformString("6354115d4bb2b8ce284d368fa3eae58949c994b5b631b731b835b93fba35bb3dbc30bd3b3dec147dbef9eafa141a0000004e");

    public static final String encodedText73 =
    NativeBridge.transformString("51c9d44c0dbfffa1e3a3f7dbbf7a082209340a210b260c260d392d79f0ffd6f383a3fc0afd55cd410000002c");

    public static final String encodedText74 =
    NativeBridge.transformString("632273d263616473657b6671676a686e5f9bcba83e27edcd9b2efd027285eff553f49f9f5f7760651631d72b00000050");

    public static final String encodedText75 =
    NativeBridge.transformString("51b731d1551c69c2aad2bae2cbd2da12ebe2fba30a731a13271f69d1c8a43893dbd29d1796fe00000040");

    /**
     * Removing a field also removes its call from the load-time batch. Every call after it then
     * runs one step earlier in the sequence.
     */
    public static final String encodedText76 =
    NativeBridge.transformString("066bd66f07b308b5fe4ed3c7c18d26dc0c28d50acc1096f3d349e48db35c012c01e7fed4ffd700d701ce02de03d204c9b0756d6200000054");

    public static final String encodedText77 =
    NativeBridge.transformString("bee41ae3fb2a2572fa56cca922993319432953996259737983e993f9a379b339c3fa4ec9cfc8b2abbbb7efe40000004e");

    public static final String encodedText78 =
    NativeBridge.transformString("050634601c693652dcc870df9622f621e25e49de29ee39feea0f4a1e4a2efa3e0a4e6a5e7a6eba7e6a8e69862d400000005a");

    public static final String encodedText79 =
    NativeBridge.transformString("ea1ae9b5d23d2e0655bacb72ac6722a03d48d8f8250cd9d1daf7dbe9dcfaddf9dee8dfe31ea03e9900000042");

    public static final String encodedText80 =
    NativeBridge.transformString("07d25fc08726637f6ae8c4ac2605073af7c1f8cdf9c3fad8fbd8fccefdcffec2ffc000d001db02d403da04dc05d2e1be9d40655a5bd8e279ec78cadf00000046");

    public static final String encodedText81 =
    NativeBridge.transformString("73cbfc928c799dd9838b8f99b3a9f24b136836de8b31c7f6c3b92cc93c094d695c79468cd18900000026");

    public static final String encodedText82 =
    NativeBridge.transformString("9d404b44f334f748af88ed17fb5cc5f482b13a093b193c093d0b3e0d3fee40f341e542f1c4b3cfc40000003a");

    public static final String encodedText83 =
    NativeBridge.transformString("72c72dc68c2c9cacad7cbd9ccd4cdd8ced8dda05cee157147672c239714e650d5d93a3d6c0bc5c6cd6cdc0cc00000040");

    public static final String encodedText84 =
    NativeBridge.transformString("623153e1735f7d607b616462626362646b6561663ee8db9c0b3f035c7061c8a3895b035c97b765bd00000042");

    public static final String encodedText85 =
    NativeBridge.transformString("ea2aeba4f43795abec0d1cf4b1adea56be520e636e720e820e924ea39eb31ec37ed3cee3c4ce2fa600000048");

    public static final String encodedText86 =
    NativeBridge.transformString("6269d2336e7a9b7b8f7c9f7d997e9f7f808086819e8297839d84c0d9ad6eca855256a444d4dc412bf8a50000003a");

    public static final String encodedText87 =
    NativeBridge.transformString("369d8143494459e468aebe6b871c7fd6cd940406905516f4149c2703caf3d8b3e823f85408b418f45299499400000050");

    public static final String encodedText88 =
    NativeBridge.transformString("057ebf17aa17be89b349c5996bcd13c19430953596389726983699319a3e9b349c2f9d259e2d9f3bbca71f7800000052");

    public static final String encodedText89 =
    NativeBridge.transformString("fad052d07a5e7e5f6a607e6179626a636e64646574e8dd27e984c748b77e396908cbff6a2fad6f9b5aa2c8e3929e0000004e");

    public static final String encodedText90 =
    NativeBridge.transformString("1435035863e30d6cb98d38e9b514359637365e54a3bb5b645c4e5d425e495f4a604e614462542c193f9e2a218b7070f795fc00000058");

    public static final String encodedText91 =
    NativeBridge.transformString("ed265f1eccc141cc992a55d3d6516643cff22f3c300e31173202d38355670000003c");

    public static final String encodedText92 =
    NativeBridge.transformString("37426b80f749069917c922e453fd79f8fe91277383ff7e991266569ac8bc7afabbd875435a4700b8428200000054");

    /**
     * Reflection cannot simply reassign these fields. Field.set on a static final field throws
     * IllegalAccessException even after setAccessible(true), so the value from transformString is
     * the one every reader gets.
     */
    public static final String encodedText93 =
    NativeBridge.transformString("4718bc18f8b2e5b3f0b4ab07a7f7cab63cca935b273cc08c0a4e00c4535500000038");

    /**
     * Callers reach these fields by name only. Their order in the file matters just for the
     * sequence of transformString calls at load time.
     */
    public static final String encodedText94 =
    NativeBridge.transformString("8bb12851b80c0e58aabac8c52655370546a554c564dc1532f3e9dec916fa00000020");

}
