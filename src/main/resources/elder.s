# The elder: a question with a choice; the answer changes the task.
if elder 1 again
say 村长|你们就是来帮忙的冒险者吧？北边原野上的野狼越来越多了。
say 村长|能请你们去消灭野狼吗？
ask 村长点了点头。|愿意帮忙|再考虑一下
if optionIndex 0 yes
say 村长|是吗……如果改变主意了，再来找我。
end
:yes
set elder 1
say 村长|太好了！这些钱和魔石碎片请收下，合成大师可以用碎片合成魔石。
gold 500
item 48 200
task 从镇子东边的出口去北方原野，消灭野狼。
end
:again
say 村长|野狼就在镇子东边的原野上，拜托你们了。
