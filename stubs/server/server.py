#!/usr/bin/env python3
"""Stand-in for the app's back-end server, which can't be had: a small server on 127.0.0.1 that
answers the app's requests with real work on what the app sends, keeping accounts, points,
purchases, uploads, orders and keys in memory. Its paths and field names come from the app's own
res/values files (resources.py). Plain HTTP serves the basis API, the web pages and the
colour-profile list; HTTPS (the certificate made by tls.sh) serves the magazine API, which the
app's uploads require.

usage: server.py [--port 18080] [--tls-port 18443] [--cert DIR]
"""
import argparse
import html
import io
import json
import os
import random
import re
import ssl
import string
import threading
import time
import urllib.parse
import zipfile
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import images
from resources import R, fmt

HOST = '127.0.0.1'
FONT_DIR = '/usr/share/fonts/truetype/dejavu'
JAPAN = 153
LOCK = threading.RLock()


def now():
    """The back end's clock, in Japan time as the app reads it, whatever the machine's zone."""
    return datetime.now(timezone(timedelta(hours=9))).replace(tzinfo=None, microsecond=0)


def jdate(d):
    """The response date format (AsunaroDateUtis: yyyy-MM-dd HH:mm:ss)."""
    return d.strftime('%Y-%m-%d %H:%M:%S')


def qdate(text):
    """A request date (yyyy/MM/dd HH:mm:ss); missing or unreadable means the beginning of time."""
    for pattern in ('%Y/%m/%d %H:%M:%S', '%Y-%m-%d %H:%M:%S'):
        try:
            return datetime.strptime(text, pattern)
        except (TypeError, ValueError):
            pass
    return datetime(1970, 1, 1)


def token(n=16, chars=string.ascii_lowercase + string.digits):
    return ''.join(random.choice(chars) for _ in range(n))


def result(code=None, message=None, **fields):
    node = {R['webapi_result_code_key']: R['webapi_result_code_success'] if code is None else code}
    if message:
        node[R['webapi_result_message_key']] = message
    body = {R['webapi_result_node_key']: node}
    body.update(fields)
    return body


class State:
    """Everything the stand-in keeps: what one request stores, the next returns."""

    def __init__(self):
        start = now() - timedelta(days=30)
        self.accounts = {}          # account_id -> account
        self.cart_seconds = 7 * 24 * 3600  # how long an uploaded book stays orderable
        self.paying = False         # payments stand for billing services: unpaid unless a test sets them to pass
        self.invitations = {}       # invitation_id -> account_id
        self.points = {}            # account_id -> sum
        self.granted = {}           # account_id -> set of one-time campaign ids
        self.purchases = {}         # account_id -> [order]
        self.books = {}             # book id -> uploaded book
        self.trades = {}            # account_id -> [trade]
        self.public_keys = {}       # key -> {book, expires, redeemed}
        self.creators = {}          # account_id -> creator being registered
        self.payouts = {}           # account_id -> [payout]
        self.outbox = []            # mails the back end would send
        self.royalty_events = []    # royalties owed to a book's creator
        self.version = {'new_version_code': 120, 'must_update_version_code': 0}
        self.serial = 1000
        self.information = [
            dict(id=1, date=start, title='アプリをご利用いただきありがとうございます',
                 text='フォトブックの作り方はヘルプをご覧ください。', important=0, modified=start),
            dict(id=2, date=start + timedelta(days=20), title='メンテナンスのお知らせ',
                 text='サーバーのメンテナンスを行います。', important=1, modified=start + timedelta(days=20)),
            dict(id=3, date=start + timedelta(days=25), title='新しいテンプレートを追加しました',
                 text='季節のテンプレートを追加しました。', important=0, modified=start + timedelta(days=25)),
        ]
        self.promotions = [
            dict(id=1, title='はじめてのフォトブック', detail='会員登録で500ポイントプレゼント', modified=start),
            dict(id=2, title='まとめ買い割引', detail='10冊以上のご注文で10％割引', modified=start + timedelta(days=10)),
        ]
        self.countries = [
            dict(id=JAPAN, name='Japan', domestic=0, update_key=1),
            dict(id=234, name='United States', domestic=1, update_key=2),
            dict(id=233, name='United Kingdom', domestic=1, update_key=3),
        ]
        self.campaigns = [
            dict(clt=1, content=1, title='春のキャンペーン', start=start, end=now() + timedelta(days=60), age=1),
            dict(clt=1, content=2, title='終了したキャンペーン', start=start - timedelta(days=90),
                 end=start - timedelta(days=30), age=1),
        ]
        self.products = [
            dict(id='PB-A5-N', name='フォトブック', price=1200, type=0, type_label='中綴じ', size=0, size_label='A5', color=0, thickness=0.1),
            dict(id='PB-A5-H', name='フォトブック', price=1800, type=0, type_label='中綴じ', size=0, size_label='A5', color=1, thickness=0.1),
            dict(id='PB-A4-N', name='フォトブック', price=2200, type=1, type_label='無線綴じ', size=2, size_label='A4', color=0, thickness=0.3),
            dict(id='PB-2L-N', name='ミニアルバム', price=800, type=0, type_label='中綴じ', size=11, size_label='2L', color=0, thickness=0.1),
            dict(id='CAL-A5-N', name='カレンダー', price=1500, type=2, type_label='卓上', size=0, size_label='A5', color=0, thickness=0.2),
            dict(id='PR-A5-H', name='プレミアムボード', price=3000, type=4, type_label='リング', size=0, size_label='A5', color=1, thickness=0.5),
            dict(id='PNL-A4-H', name='フォトパネル', price=2500, type=5, type_label='パネル', size=2, size_label='A4', color=1, thickness=1.0),
            dict(id='MUG-N', name='マグカップ', price=1800, type=6, type_label='陶器', size=0, size_label='標準', color=1, thickness=8.0),
        ]
        self.options = [
            dict(id=R['product_id_opt_npatobarai'], name='後払い手数料', price=200, area=1),
            dict(id=R['product_id_opt_atodene'], name='後払い手数料', price=200, area=1),
        ]
        self.royalties = [dict(id='R100', price=100), dict(id='R300', price=300)]
        self.templates = self._templates(start)
        self.categories = [
            dict(id=1, sort=1, name='ベーシック', product_type=0, templates=['101', '102', '103'], recommend=False),
            dict(id=2, sort=2, name='カレンダー', product_type=1, templates=['104'], recommend=False),
            dict(id=3, sort=1, name='おすすめ', product_type=0, templates=['102', '101'], recommend=True),
            dict(id=4, sort=3, name='ボード', product_type=3, templates=['105'], recommend=False),
            dict(id=5, sort=4, name='ミニアルバム', product_type=2, templates=['106'], recommend=False),
            dict(id=6, sort=5, name='フォトパネル', product_type=4, templates=['107'], recommend=False),
            dict(id=7, sort=6, name='マグカップ', product_type=100, templates=['108'], recommend=False),
        ]
        self.fonts = [
            dict(id=1, name='DejaVu Sans', kana='でじゃゔさんず', lang='en', file='DejaVuSans', clt=0, content=0),
            dict(id=2, name='DejaVu Serif', kana='でじゃゔせりふ', lang='ja', file='DejaVuSerif', clt=0, content=0),
            dict(id=3, name='DejaVu Sans Mono', kana='でじゃゔもの', lang='en', file='DejaVuSansMono', clt=1, content=1),
        ]
        self.materials = [dict(id=i, clt=0 if i < 4 else 1, content=0 if i < 4 else 1, seq=i) for i in range(1, 6)]
        self.coupons = {
            'WELCOME500': dict(name='新規会員クーポン', type='1', value=500, start=start, end=now() + timedelta(days=90)),
            'SHIPFREE': dict(name='送料無料クーポン', type='3', value=0, start=start, end=now() + timedelta(days=90)),
            'OLD100': dict(name='期限切れクーポン', type='1', value=100, start=start - timedelta(days=60), end=start),
        }

    @staticmethod
    def _templates(start):
        def tpl(tid, title, product_type, pages, pictures, products, price=0, point=0, clt=0, content=0,
                binding=1, seq=0):
            return dict(id=tid, title=title, product_type=product_type, pages=pages, pictures=pictures,
                        products=products, price=price, point=point, clt=clt, content=content, binding=binding,
                        seq=seq, release=int(tid), version=1, created=start, age=1)
        return [
            tpl('101', 'シンプル', 0, 8, 6, 'PB-A5-N,PB-A5-H,PB-A4-N', seq=1),
            tpl('102', 'ナチュラル', 0, 8, 6, 'PB-A5-N,PB-A5-H', point=100, seq=2),
            tpl('103', 'モダン', 0, 8, 6, 'PB-A5-N,PB-A5-H', price=240, seq=3),
            # The app reads a calendar's year from its title.
            tpl('104', 'カレンダー %d' % (start.year + 1), 1, 14, 12, 'CAL-A5-N', seq=4),
            tpl('105', 'プレミアムボード', 3, 4, 4, 'PR-A5-H', seq=5),
            tpl('106', 'ミニアルバム', 2, 8, 6, 'PB-2L-N', seq=6),
            tpl('107', 'フォトパネル', 4, 1, 1, 'PNL-A4-H', seq=7),
            tpl('108', 'マグカップ', 100, 1, 1, 'MUG-N', seq=8),
            tpl('501', '春のキャンペーン', 0, 8, 6, 'PB-A5-N', clt=1, content=1, seq=1),
        ]

    def next_id(self, prefix=''):
        self.serial += 1
        return prefix + str(self.serial)


STATE = State()


# ---------------------------------------------------------------- requests

def b(name):
    """A basis_* parameter or field name."""
    return R[name]


def account_of(p):
    acc = STATE.accounts.get(p.get(R['basis_account_id_key']) or p.get(R['account_id_key']))
    if acc is None or acc['deleted'] or acc['user_token'] != (p.get(R['basis_user_token_key']) or p.get(R['user_token_key'])):
        return None
    return acc


def user_json(acc):
    account = {
        R['basis_account_id_key']: acc['account_id'],
        R['webapi_account_info_invitation_id_key']: acc['invitation_id'],
        R['basis_user_token_key']: acc['user_token'],
        R['webapi_account_info_user_type_key']: 1 if acc.get('creator') else 0,
    }
    if acc.get('account_name'):
        account[R['webapi_account_info_account_key']] = acc['account_name']
    if acc.get('invited_id'):
        account[R['webapi_account_info_invited_id_key']] = acc['invited_id']
    user = {R['webapi_user_info_nickname_key']: acc.get('nickname', ''),
            R['webapi_user_info_email_key']: acc.get('email', ''),
            R['webapi_user_info_modified_key']: jdate(acc['modified']),
            R['webapi_account_info_node_key']: account}
    creator = acc.get('creator')
    if creator:
        user[R['webapi_creator_info_node_key']] = {
            R['webapi_creator_info_creator_name_key']: creator['name'],
            R['webapi_creator_info_email_key']: creator['email'],
            R['webapi_creator_info_remittance_key']: int(creator['remittance']),
            R['webapi_creator_info_country_id_key']: int(creator['country_id']),
            R['webapi_creator_info_pass_key']: creator.get('pass', ''),
        }
    return {R['webapi_user_info_node_key']: user}


def grant(acc_id, campaign, point):
    """Adds points; a one-time campaign (install, sign-up, invitations, review) counts once."""
    once = STATE.granted.setdefault(acc_id, set())
    if campaign in ('P0001', 'P0002', 'P0003', 'P0004', 'P0005'):
        if campaign in once:
            return False
        once.add(campaign)
    STATE.points[acc_id] = STATE.points.get(acc_id, 0) + int(point)
    return True


NO_ACCOUNT = '401'


def basis(path, p):
    """The basis_* API (accounts, points, news, shop): path -> answer."""
    if path == R['basis_account_reg']:
        acc_id = STATE.next_id('A')
        acc = dict(account_id=acc_id, user_token=token(32), invitation_id=token(8, string.ascii_uppercase + string.digits),
                   nickname='', email='', deleted=False, modified=now())
        STATE.accounts[acc_id] = acc
        STATE.invitations[acc['invitation_id']] = acc_id
        STATE.points[acc_id] = 0
        return result(**user_json(acc))
    acc = account_of(p)
    if path == R['basis_get_information']:
        since = qdate(p.get(b('basis_get_information_modified_date_key')))
        items = [{b('basis_get_information_information_node_key'): {
            b('basis_get_information_information_id_key'): i['id'],
            b('basis_get_information_information_date_key'): jdate(i['date']),
            b('basis_get_information_title_key'): i['title'],
            b('basis_get_information_information_key'): i['text'],
            b('basis_get_information_display_type_key'): 0,
            b('basis_get_information_expire_date_key'): jdate(now() + timedelta(days=365)),
            b('basis_get_information_modified_date_key'): jdate(i['modified']),
            b('basis_get_information_important_flag_key'): i['important'],
            b('basis_get_information_important_expire_date_key'): jdate(now() + timedelta(days=30 if i['important'] else 0)),
        }} for i in STATE.information if i['modified'] > since]
        return result(**{b('basis_get_information_information_list_node_key'): items})
    if path == R['basis_country_product']:
        since = int(p.get(b('basis_country_product_update_key_key')) or 0)
        # The app replaces its whole table with a list, and keeps it when no list comes.
        if all(c['update_key'] <= since for c in STATE.countries):
            return result()
        items = [{b('basis_country_product_country_node_key'): {
            b('basis_country_product_country_id_key'): c['id'], b('basis_country_product_name_en_key'): c['name'],
            b('basis_country_product_domestic_flag_key'): c['domestic'], b('basis_country_product_update_key_key'): c['update_key'],
        }} for c in STATE.countries]
        return result(**{b('basis_country_product_country_list_node_key'): items})
    if path == R['basis_request_postalcode_get_address']:
        zipcode = re.sub(r'\D', '', p.get(b('basis_request_postalcode_get_address_postal_code_key'), ''))
        address = POSTAL.get(zipcode)
        if address is None:
            return result('404', '郵便番号が見つかりません')
        return result(**{b('basis_request_postalcode_get_address_address_node_key'): {
            b('basis_request_postalcode_get_address_pref_name_key'): address[0],
            b('basis_request_postalcode_get_address_city_key'): address[1],
            b('basis_request_postalcode_get_address_area_name_key'): address[2]}})
    if path == R['basis_tariff_product']:
        return tariff(p)
    if acc is None:
        return result(NO_ACCOUNT, 'アカウントが確認できません')
    acc_id = acc['account_id']
    if path == R['basis_account_get']:
        return result(**user_json(acc))
    if path == R['basis_account_unreg']:
        acc['deleted'] = True
        return result()
    if path == R['basis_account_invitation']:
        invited = p.get(b('basis_account_invitation_invited_id_key'), '')
        if acc.get('invited_id'):
            return result(R['basis_account_invitation_registered_code'])
        owner = STATE.invitations.get(invited)
        if owner is None or owner == acc_id:
            return result(R['basis_account_invitation_unknown_invited_id_code'])
        acc['invited_id'] = invited
        acc['modified'] = now()
        grant(acc_id, 'P0003', 400)
        grant(owner, 'P0004', 400)
        return result()
    if path == R['basis_get_point']:
        return result(**{b('basis_get_point_sum_key'): STATE.points.get(acc_id, 0)})
    if path == R['basis_put_point']:
        campaign = p.get(b('basis_put_point_campaign_id_key'), '')
        if not grant(acc_id, campaign, int(p.get(b('basis_put_point_point_key')) or 0)):
            return result(R['basis_put_point_duplication_code'], 'already granted',
                          **{b('basis_put_point_sum_key'): STATE.points[acc_id]})
        return result(**{b('basis_put_point_sum_key'): STATE.points[acc_id]})
    if path == R['basis_get_coupon']:
        items = [{b('basis_get_coupon_coupon_code_key'): code, b('basis_get_coupon_discount_type_key'): c['type'],
                  b('basis_get_coupon_value_key'): c['value'], b('basis_get_coupon_name_key'): c['name'],
                  b('basis_get_coupon_start_date_key'): jdate(c['start']), b('basis_get_coupon_end_date_key'): jdate(c['end']),
                  b('basis_get_coupon_status_key'): '0' if c['end'] > now() else '1',
                  b('basis_get_coupon_exercised_date_key'): ''}
                 for code, c in STATE.coupons.items()]
        return result(**{b('basis_get_coupon_coupon_list_node_key'): items})
    if path == R['basis_get_promotion']:
        since = qdate(p.get(b('basis_get_promotion_modified_date_key')))
        items = [{b('basis_get_promotion_promotion_node_key'): {
            b('basis_get_promotion_id_key'): x['id'], b('basis_get_promotion_title_key'): x['title'],
            b('basis_get_promotion_detail_key'): x['detail'],
            b('basis_get_promotion_image_uri_key'): root() + 'images/promotion/%d.png' % x['id'],
            b('basis_get_promotion_expire_date_key'): jdate(now() + timedelta(days=90)),
            b('basis_get_promotion_modified_date_key'): jdate(x['modified'])}}
            for x in STATE.promotions if x['modified'] > since]
        return result(**{b('basis_get_promotion_promotion_list_node_key'): items})
    if path in (R['basis_get_introduce'], R['basis_get_introduce_2']):
        return introduce()
    if path == R['basis_gcm_register']:
        acc['registration_id'] = p.get(b('basis_gcm_register_registration_id_key'))
        return result()
    if path == R['basis_subscribe']:
        return subscribe(acc, p.get(b('basis_subscribe_product_id_key')), p.get(b('basis_subscribe_bill_type_key')),
                         int(p.get(b('basis_subscribe_quantity_key')) or 1))
    if path == R['basis_bulk_subscribe']:
        for item in json.loads(p.get(b('basis_subscribe_product_list_key')) or '[]'):
            record_purchase(acc_id, item.get(b('basis_subscribe_product_id_key')), item.get(b('basis_subscribe_bill_type_key')))
        return result()
    if path == R['basis_order_history']:
        wanted = p.get(b('basis_order_history_product_id_key'))
        unwanted = p.get(b('basis_order_history_exclude_product_id_key'))
        orders = [{b('basis_order_history_order_node_key'): {
            b('basis_order_history_order_id_key'): o['order_id'], b('basis_order_history_bill_type_key'): int(o['bill_type']),
            b('basis_order_history_product_id_key'): o['product_id'], b('basis_order_history_qty_key'): o['qty']}}
            for o in STATE.purchases.get(acc_id, [])
            if (not wanted or o['product_id'] == wanted) and o['product_id'] != unwanted]
        return result(**{b('basis_order_history_order_list_node_key'): orders})
    if path == R['basis_creator_first_registration']:
        code = token(6, string.digits)
        STATE.creators[acc_id] = dict(name=p.get(b('basis_creator_first_registration_creator_name_key')),
                                      email=p.get(b('basis_creator_first_registration_email_key')),
                                      remittance=p.get(b('basis_creator_first_registration_remittance_key')),
                                      country_id=p.get(b('basis_creator_first_registration_country_id_key')), code=code)
        STATE.outbox.append(dict(to=STATE.creators[acc_id]['email'], subject='クリエイター登録の確認コード', body=code))
        return result()
    if path == R['basis_creator_final_registration']:
        pending = STATE.creators.get(acc_id)
        if pending is None or pending['code'] != p.get(b('basis_creator_final_registration_params_key')):
            return result('344', '確認コードが正しくありません')
        acc['creator'] = dict(pending, **{'pass': ''})
        del STATE.creators[acc_id]
        acc['modified'] = now()
        return result()
    if path == R['basis_get_royalty_info']:
        return royalty_info(acc)
    if path == R['basis_request_royalty_payment']:
        amount = int(p.get(b('basis_request_royalty_payment_transfer_amount_key')) or 0)
        info = royalty_totals(acc)
        payouts = STATE.payouts.setdefault(acc_id, [])
        if any(x['status'] in (0, 1) for x in payouts):
            return result('365', '申請中の払い出しがあります')
        if amount <= 0 or amount > info['remain'] or amount < info['limit']:
            return result('364', '残高が不足しています')
        payouts.append(dict(id=len(payouts) + 1, requested=amount, status=0, date=now()))
        return result()
    return None


def royalty_totals(acc):
    """Royalties earned on the account's books that others ordered, less what was paid out."""
    total = sum(x['amount'] for x in STATE.royalty_events if x['owner'] == acc['account_id'])
    paid = sum(x['requested'] for x in STATE.payouts.get(acc['account_id'], []) if x['status'] != 99)
    return dict(total=total, remain=total - paid, limit=1000)


def royalty_info(acc):
    info = royalty_totals(acc)
    payments = [{b('basis_get_royalty_info_request_payment_node_key'): {
        b('basis_get_royalty_info_royalty_payment_id_key'): x['id'], b('basis_get_royalty_info_requested_key'): x['requested'],
        b('basis_get_royalty_info_status_key'): x['status'], b('basis_get_royalty_info_requested_date_key'): jdate(x['date'])}}
        for x in STATE.payouts.get(acc['account_id'], [])]
    return result(**{
        b('basis_get_royalty_info_modified_date_key'): jdate(now()),
        b('basis_get_royalty_info_royalty_info_node_key'): {
            b('basis_get_royalty_info_remain_amount_key'): info['remain'],
            b('basis_get_royalty_info_total_amount_key'): info['total'],
            b('basis_get_royalty_info_limit_key'): info['limit']},
        b('basis_get_royalty_info_request_payment_list_node_key'): payments})


def product_price(product_id):
    """(yen, points) of a product the shop sells: a template, the e-book, a print or an order option."""
    for t in STATE.templates:
        if product_id == 'tpl_' + t['id']:
            return t['price'], t['point']
    if product_id == R['product_id_ebooks']:
        return 500, 500
    for x in STATE.products + STATE.options:
        if x['id'] == product_id:
            return x['price'], x['price']
    return None


def record_purchase(acc_id, product_id, bill_type, qty=1):
    order = dict(order_id=int(STATE.next_id()), product_id=product_id, bill_type=str(bill_type), qty=qty)
    STATE.purchases.setdefault(acc_id, []).append(order)
    return order


def subscribe(acc, product_id, bill_type, qty):
    price = product_price(product_id)
    if price is None:
        return result('404', 'unknown product')
    if str(bill_type) == '2':
        cost = price[1] * qty
        if STATE.points.get(acc['account_id'], 0) < cost:
            return result(R['basis_subscribe_point_shortage_code'], 'point shortage')
        STATE.points[acc['account_id']] -= cost
    record_purchase(acc['account_id'], product_id, bill_type, qty)
    return result()


# The deliveries of the tariff: type, name, region code, postage for up to qty_base copies, each
# further qty_add copies, free from postage_th copies, handling charge, thickness limit.
DELIVERIES = {True: [(1, 'ヤマト運輸', 1, 500, 3, 100, 1, 10000, 0, None), (2, '佐川急便', 2, 600, 3, 100, 1, 10000, 0, None),
                     (3, 'ゆうパケット', 3, 300, 1, 100, 1, 5000, 0, 2.5)],
              False: [(10, 'EMS', 3, 2000, 2, 500, 1, 30000, 300, 20.0)]}


def domestic_country(country_id):
    return any(c['id'] == country_id and c['domestic'] == 0 for c in STATE.countries)


def shipping(country_id, domestic):
    out = []
    for (stype, name, reg, base, qbase, add, qadd, th, ope, limit) in DELIVERIES[domestic]:
        node = {b('basis_tariff_product_shipping_type_key'): stype, b('basis_tariff_product_shipping_name_key'): name,
                b('basis_tariff_product_display_shipping_name_key'): name, b('basis_tariff_product_reg_code_key'): reg,
                b('basis_tariff_product_postage_base_key'): base, b('basis_tariff_product_qty_base_key'): qbase,
                b('basis_tariff_product_postage_add_key'): add, b('basis_tariff_product_qty_add_key'): qadd,
                b('basis_tariff_product_postage_th_key'): th, b('basis_tariff_product_ope_charge_key'): ope,
                b('basis_tariff_product_country_id_key'): int(country_id)}
        if limit is not None:
            node[b('basis_tariff_product_thickness_limit_key')] = limit
        out.append({b('basis_tariff_product_shipping_node_key'): node})
    return out


def tariff_node(product_id):
    price = product_price(product_id)
    if price is None:
        return None
    return {b('basis_tariff_product_product_id_key'): product_id, b('basis_tariff_product_tax_type_key'): 2,
            b('basis_tariff_product_tax_key'): 1.1, b('basis_tariff_product_charge_key'): price[0],
            b('basis_tariff_product_point_key'): price[1]}


def tariff(p):
    single = p.get(b('basis_tariff_product_product_id_key'))
    if single:
        node = tariff_node(single)
        return result('404', 'unknown product') if node is None else result(**{b('basis_tariff_product_product_node_key'): node})
    ids = [x for x in (p.get(b('basis_tariff_product_product_id_list_key')) or '').split(',') if x]
    country = int(p.get(b('basis_tariff_product_country_id_key')) or JAPAN)
    nodes = [tariff_node(x) for x in ids]
    if not ids or None in nodes:
        return result('404', 'unknown product')
    domestic = domestic_country(country)
    return result(**{b('basis_tariff_product_product_list_node_key'): [{b('basis_tariff_product_product_node_key'): n} for n in nodes],
                     b('basis_tariff_product_shipping_list_node_key'): shipping(country, domestic)})


def introduce():
    def entry(i, name, clt, content):
        return {b('basis_get_introduce_id_key'): i, b('basis_get_introduce_name_key'): name,
                b('basis_get_introduce_image_uri_key'): root() + 'images/banner/%d.png' % i,
                b('basis_get_introduce_execute_uri_key'): R['magsinc_jp_help_url'],
                b('basis_get_introduce_expire_date_key'): jdate(now() + timedelta(days=60)),
                b('basis_get_introduce_modified_date_key'): jdate(now() - timedelta(days=1))}
    data = [{'clt_id': 0, 'content_id': 0, 'introduce_list': [entry(1, '新しいテンプレート', 0, 0), entry(2, 'まとめ買い割引', 0, 0)]},
            {'clt_id': 1, 'content_id': 1, 'introduce_list': [entry(3, '春のキャンペーン', 1, 1)]}]
    return result(data=data)


POSTAL = {
    '1000001': ('東京都', '千代田区', '千代田'),
    '1500002': ('東京都', '渋谷区', '渋谷'),
    '5300001': ('大阪府', '大阪市北区', '梅田'),
}


def root(tls=False):
    return 'https://%s:%d/' % (HOST, SERVER.tls_port) if tls else 'http://%s:%d/' % (HOST, SERVER.port)


# ---------------------------------------------------------------- the magazine API

def m(name):
    return R[name]


def age_of(p, name):
    try:
        return int(p.get(name) or 0)
    except ValueError:
        return 0


def client_content(p):
    since = age_of(p, m('api_get_client_content_age_key'))
    items = []
    for c in STATE.campaigns:
        if c['age'] <= since:
            continue
        base = root() + 'images/campaign/%d_%d_' % (c['clt'], c['content'])
        items.append({
            m('api_get_client_content_clt_id_key'): c['clt'], m('api_get_client_content_content_id_key'): c['content'],
            m('api_get_client_content_menu_img_url_key'): base + 'menu.png',
            m('api_get_client_content_campaign_img_url_key'): base + 'campaign.png',
            m('api_get_client_content_campaign_end_img_url_key'): base + 'end.png',
            m('api_get_client_content_banner_img_url_key'): base + 'banner.png',
            m('api_get_client_content_promotion_url_key'): R['magsinc_jp_url'],
            m('api_get_client_content_template_list_type_key'): 1,
            m('api_get_client_content_pdf_download_free_flag_key'): 1,
            m('api_get_client_content_menu_title_key'): c['title'],
            m('api_get_client_content_sns_promotion_type_key'): 0,
            m('api_get_client_content_sns_promotion_text_key'): '',
            m('api_get_client_content_bulk_download_flag_key'): 0,
            m('api_get_client_content_campaign_type_key'): 0,
            m('api_get_client_content_start_date_key'): jdate(c['start']),
            m('api_get_client_content_end_date_key'): jdate(c['end'])})
    return result(**{m('api_get_client_content_content_list_node_key'): items,
                     m('api_get_client_content_age_key'): max([c['age'] for c in STATE.campaigns] + [since])})


def print_products(p):
    k = 'api_get_print_product_data_'
    products = [{m(k + 'print_product_id_key'): x['id'], m(k + 'name_key'): x['name'], m(k + 'price_key'): x['price'],
                 m(k + 'print_type_key'): x['type'], m(k + 'print_type_label_key'): x['type_label'],
                 m(k + 'print_size_key'): x['size'], m(k + 'print_size_label_key'): x['size_label'],
                 m(k + 'color_mode_key'): x['color'], m(k + 'valid_flag_key'): 0, m(k + 'product_thickness_key'): x['thickness']}
                for x in STATE.products]
    options = [{m(k + 'option_product_id_key'): x['id'], m(k + 'option_name_key'): x['name'], m(k + 'option_price_key'): x['price'],
                m(k + 'option_valid_flag_key'): 0, m(k + 'option_sales_area_key'): x['area']} for x in STATE.options]
    royalties = [{m(k + 'royalty_id_key'): x['id'], m(k + 'royalty_price_key'): x['price'], m(k + 'royalty_valid_flag_key'): 0}
                 for x in STATE.royalties]
    return result(**{m(k + 'product_list_node_key'): products, m(k + 'delivery_option_list_node_key'): options,
                     m(k + 'royalty_list_node_key'): royalties, m(k + 'japan_tax_key'): 1.1, m(k + 'age_key'): 1})


def past_year(t):
    """The valid flag: 1 only for a calendar whose title's year (as TemplateData.getCalenderYear reads it) has passed,
    which the app asks about before creating or ordering it; 0 for every other template."""
    year = re.search(r'2\d{3}', t['title'])
    return int(t['product_type'] == 1 and year is not None and int(year.group()) < now().year)


def template_json(t):
    k = 'api_get_template_data_'
    node = {m(k + 'sort_id_key'): t['id'], m(k + 'release_id_key'): t['release'], m(k + 'template_category_key'): '1',
            m(k + 'title_key'): t['title'], m(k + 'description_key'): t['title'] + 'のテンプレートです。',
            m(k + 'created_date_key'): jdate(t['created']), m(k + 'binding_key'): t['binding'],
            m(k + 'print_product_list_key'): t['products'], m(k + 'required_disk_size_key'): 1024 * 1024,
            m(k + 'customer_id_key'): int(R['customer_id']), m(k + 'cover_image_key'): t['id'] + '.png',
            m(k + 'page_count_key'): t['pages'], m(k + 'picture_count_key'): t['pictures'], m(k + 'valid_flag_key'): past_year(t),
            m(k + 'product_type_key'): t['product_type'], m(k + 'preview_rotate_key'): 0, m(k + 'create_navi_flag_key'): 1,
            # The cover's only text is the title, as create navigation tells the app.
            m(k + 'add_info_key'): json.dumps({m(k + 'create_navi_key'): {'title': {'page': 0, 'id': 0}}}),
            m(k + 'pageconf_flag_key'): 1, m(k + 'file_version_key'): t['version'], m(k + 'os_type_key'): int(R['basis_os_type']),
            m(k + 'template_spec_key'): 0, m(k + 'disp_seq_key'): t['seq'], m(k + 'clt_id_key'): t['clt'],
            m(k + 'content_id_key'): t['content']}
    if t['price'] or t['point']:
        node[m(k + 'product_info_node_key')] = {m(k + 'product_id_key'): 'tpl_' + t['id'], m(k + 'price_key'): t['price'],
                                                m(k + 'point_key'): t['point']}
    return node


def templates(p, by_id=False):
    k = 'api_get_template_data_'
    if by_id:
        ids = [x for x in (p.get(m(k + 'sort_id_list')) or p.get(m(k + 'sort_id')) or '').split(',') if x]
        return result(**{m(k + 'template_list_node_key'): [template_json(t) for t in STATE.templates if t['id'] in ids]})
    since = age_of(p, m(k + 'age'))
    clt, content = age_of(p, m(k + 'clt_id')), age_of(p, m(k + 'content_id'))
    chosen = [t for t in STATE.templates if t['clt'] == clt and t['content'] == content and t['age'] > since]
    return result(**{m(k + 'template_list_node_key'): [template_json(t) for t in chosen],
                     m(k + 'age_key'): max([t['age'] for t in STATE.templates] + [since])})


def categories(p):
    k = 'api_get_category_data_'

    def node(c):
        return {m(k + 'category_id_key'): c['id'], m(k + 'category_sort_id_key'): c['sort'], m(k + 'category_name_key'): c['name'],
                m(k + 'category_product_type_key'): c['product_type'], m(k + 'category_template_array_key'): ','.join(c['templates'])}
    return result(**{m(k + 'category_list_node_key'): [node(c) for c in STATE.categories if not c['recommend']],
                     m(k + 'recommend_list_node_key'): [node(c) for c in STATE.categories if c['recommend']],
                     m(k + 'age_key'): 1})


PAGE_W, PAGE_H = 420, 594


def template_meta(t):
    """The layout JSON of a template zip: one picture on every page, a title text on the cover. Facing
    inner pages run their picture to the fold, so that the two may become one spread."""
    pages = []
    for i in range(t['pages']):
        inner = 0 < i < t['pages'] - 1
        rect = ['40', '60', '420', '400'] if inner and i % 2 else ['0', '60', '380', '400'] if inner else ['40', '60', '340', '400']
        centre = [str((int(rect[0]) + int(rect[2])) // 2), '230']
        page = {'base_img': str(i), 'back_color': '#ffffff', 'image_pref': [
            {'id': str(i), 'center_position': centre, 'rect': rect, 'rad': '0'}], 'text_pref': []}
        if i == 0:
            page['text_pref'] = [{'id': 0, 'position': ['210', '520'], 'rect': ['40', '490', '380', '550'], 'rad': '0',
                                  'textsize': 24, 'color': '#333333', 'default_text': t['title'], 'default_font_id': 1,
                                  'style': 0, 'align_x': 1}]
        pages.append(page)
    return {'page': pages, 'zoom': '1.0', 'nombre_start': 1}


def template_zip(tid):
    t = next((x for x in STATE.templates if x['id'] == tid), None)
    if t is None:
        return None
    out = io.BytesIO()
    meta = template_meta(t)
    with zipfile.ZipFile(out, 'w') as z:
        # The folder's own entry, which the app's extractor needs to make it.
        z.writestr(tid + '/', b'')
        z.writestr(tid + '/' + R['template_meta_file_name'], json.dumps(meta, ensure_ascii=False))
        for i in range(len(meta['page'])):
            z.writestr('%s/%d' % (tid, i), images.obfuscated(page_image(meta, i)))
    return out.getvalue()


def page_image(meta, i):
    """A template's page image: a plain colour, transparent where the page's photo frames lie."""
    frames = [tuple(int(v) for v in frame['rect']) for frame in meta['page'][i]['image_pref']]
    return images.png(PAGE_W, PAGE_H, images.colour(i), frames)


def page_conf(tid):
    t = next((x for x in STATE.templates if x['id'] == tid), None)
    if t is None:
        return None
    # Inner pages may take one another's layout; the covers keep their own.
    inner = range(1, t['pages'] - 1)
    return {'pageconf': [dict({'default': i}, **({'option': [j for j in inner if j != i]} if i in inner else {}))
                         for i in range(t['pages'])],
            # Facing inner pages in their own layouts may become one spread.
            'spreadpage': [{'left': i, 'right': i + 1} for i in range(1, t['pages'] - 2, 2)]}


def font_files(f):
    base = f['file']
    styles = {'DejaVuSans': ('', '-Bold', '-Oblique', '-BoldOblique'), 'DejaVuSerif': ('', '-Bold', '-Italic', '-BoldItalic'),
              'DejaVuSansMono': ('', '-Bold', '-Oblique', '-BoldOblique')}[base]
    return [base + s + '.ttf' for s in styles]


def linked(rows, p, k):
    """The rows for everyone or for the asked campaign; none when the app asks only for changes
    since an earlier sync (the catalogue never changes)."""
    if qdate(p.get(m(k + 'modified_date_key'))) >= datetime(2000, 1, 1):
        return []
    clt, content = age_of(p, m(k + 'clt_id_key')), age_of(p, m(k + 'content_id_key'))
    return [x for x in rows if (x['clt'], x['content']) in ((0, 0), (clt, content))]


def fonts(p):
    k = 'api_get_font_info_'
    items = []
    for f in linked(STATE.fonts, p, k):
        files = font_files(f)
        url = root(True) + 'magazine/fonts/'
        items.append({m(k + 'font_node_key'): {
            m(k + 'id_key'): f['id'], m(k + 'name_key'): f['name'], m(k + 'sort_kana_key'): f['kana'], m(k + 'lang_key'): f['lang'],
            m(k + 'thumbnail_url_key'): url + 'thumbnails/%d.png' % f['id'], m(k + 'regular_url_key'): url + files[0],
            m(k + 'bold_url_key'): url + files[1], m(k + 'italic_url_key'): url + files[2],
            m(k + 'bold_italic_url_key'): url + files[3], m(k + 'file_version_key'): 1, m(k + 'status_key'): 1,
            m(k + 'margin_key'): '0,0,0,0', m(k + 'clt_id_key'): f['clt'], m(k + 'content_id_key'): f['content'],
            m(k + 'link_status_key'): 1}})
    return result(**{m(k + 'font_list_node_key'): items, m(k + 'modified_date_key'): jdate(now())})


def materials(p):
    k = 'api_get_material_info_'
    items = []
    for x in linked(STATE.materials, p, k):
        url = root(True) + 'magazine/materials/%d' % x['id']
        items.append({m(k + 'material_node_key'): {
            m(k + 'id_key'): x['id'], m(k + 'thumbnail_url_key'): url + '_thumb.png', m(k + 'image_url_key'): url + '.png',
            m(k + 'file_version_key'): 1, m(k + 'status_key'): 1, m(k + 'clt_id_key'): x['clt'],
            m(k + 'content_id_key'): x['content'], m(k + 'disp_seq_key'): x['seq'], m(k + 'link_status_key'): 1}})
    return result(**{m(k + 'material_list_node_key'): items, m(k + 'modified_date_key'): jdate(now())})


def bulk_info(p):
    qty = age_of(p, m('api_get_bulk_info_qty_total_key'))
    rate = 0.2 if qty >= 30 else 0.1 if qty >= 10 else 0.0  # the share taken off the books' total
    return result(**{m('api_get_bulk_info_bulk_rate_key'): rate})



def new_book_id():
    return STATE.next_id(now().strftime('PB%Y%m%d-'))  # the app shows what follows the first 11 characters


def print_request(acc, fields, files):
    meta = files.get(m('api_print_request_param_magdata'))
    if meta is None:
        return 400, None
    book = new_book_id()
    STATE.books[book] = dict(id=book, account=acc['account_id'], magazine=fields.get(m('api_print_request_param_magazine_id')),
                             template=fields.get(m('api_print_request_param_template_id')),
                             title=fields.get(m('api_print_request_param_title')),
                             pages=int(fields.get(m('api_print_request_param_page_num')) or 0), meta=meta[1], uploads={},
                             complete=False, royalty=None)
    return 200, {'id': book}


def print_upload(acc, fields, files):
    book = STATE.books.get(fields.get(m('api_print_upload_param_book_id')))
    upload = files.get(m('api_print_upload_param_magdata'))
    if book is None or book['account'] != acc['account_id'] or upload is None:
        return 400
    try:
        zipfile.ZipFile(io.BytesIO(upload[1])).testzip()
    except zipfile.BadZipFile:
        return 400
    book['uploads'][int(fields.get(m('api_print_upload_param_page_index')) or 0)] = upload[1]
    return 200


def print_complete(acc, p):
    book = STATE.books.get(p.get(m('api_print_compleate_param_book_id')))
    if book is None or book['account'] != acc['account_id'] or len(book['uploads']) < book['pages']:
        return result('400', 'upload not complete')
    book['complete'] = True
    book['expires'] = now() + timedelta(seconds=STATE.cart_seconds)
    return result(expire_cart=STATE.cart_seconds)


def coupon_discount(p):
    k = 'api_get_coupon_discount_param_'
    code = p.get(m(k + 'coupon_code'), '')
    coupon = STATE.coupons.get(code)

    def answer(c, extra=None):
        body = {m(k + 'result_node_key'): {m(k + 'code_key'): c}}
        if extra:
            body[m(k + 'list_node_key')] = extra
        return body
    if coupon is None:
        return answer(10)
    if not coupon['start'] <= now() <= coupon['end']:
        return answer(215)
    free = coupon['type'] == '3'
    # Free shipping frees, before tax, all that a delivery to that country charges short of its free threshold.
    freed = max(base + ope + -(-(th - 1 - qbase) // qadd) * add
                for (_, _, _, base, qbase, add, qadd, th, ope, _) in DELIVERIES[domestic_country(int(p.get(m(k + 'country_id')) or JAPAN))])
    return answer(0, {m(k + 'discount_charge_key'): 0 if free else coupon['value'],
                      m(k + 'shipping_discount_charge_key'): freed if free else 0, m(k + 'shipping_free_flag_key'): 1 if free else 0,
                      m(k + 'shipping_type_key'): [1, 2, 3, 10]})


def record_trade(acc, fields, pay_type):
    """An order from the payment page's form or the deferred payment request."""
    products = []
    i = 0
    while fields.get(fmt('api_purchase_productlist_product_id_key', i)) is not None:
        book_id = fields.get(fmt('api_purchase_productlist_id_key', i), '')
        book = STATE.books.get(book_id, {})
        royalty_id = fields.get(fmt('api_purchase_productlist_royalty_id_key', i))
        products.append(dict(book=book_id, product=fields.get(fmt('api_purchase_productlist_product_id_key', i)),
                             price=int(fields.get(fmt('api_purchase_productlist_price_key', i)) or 0),
                             qty=int(fields.get(fmt('api_purchase_productlist_qty_key', i)) or 1),
                             title=book.get('title') or '', royalty=int(fields.get(fmt('api_purchase_productlist_royalty_key', i)) or 0)
                             if royalty_id else 0))
        i += 1
    options = []
    i = 0
    while fields.get(fmt('api_purchase_op_productlist_product_id_key', i)) is not None:
        options.append(dict(product=fields.get(fmt('api_purchase_op_productlist_product_id_key', i)),
                            price=int(fields.get(fmt('api_purchase_op_productlist_price_key', i)) or 0),
                            qty=int(fields.get(fmt('api_purchase_op_productlist_qty_key', i)) or 1)))
        i += 1
    if not products:
        return None

    def address(prefix):
        def f(name):
            return fields.get(m('api_purchase_%s_%s_key' % (prefix, name)), '')
        if not f('name'):
            return None
        return dict(name=f('name'), zip=f('zip'), prefecture=f('prefecture'), city=f('city'), address=f('address') + f('building'),
                    phone=f('phone'), email=f('email') if prefix == 'address' else '', country=f('country_name'),
                    domestic=int(f('domestic_flag') or 0))

    def total(name):
        return int(fields.get(m('api_purchase_account_%s_key' % name)) or 0)
    shipping_type = total('shipping_type')
    trade = dict(id=STATE.next_id('T'), account=acc['account_id'], status=0, pay_type=pay_type, shipping_type=shipping_type,
                 shipping_name=next((row[1] for rows in DELIVERIES.values() for row in rows if row[0] == shipping_type), ''),
                 ordered=now(), modified=now(),
                 products=products, options=options, qty_total=total('qty_total'), product_total=total('product_total'),
                 qty_total_op=total('qty_total_op'), product_total_op=total('product_total_op'), postage=total('postage'),
                 coupon=fields.get(m('api_purchase_account_couponcode_key'), ''), coupon_discount=total('coupon_discount'),
                 bulk_discount=total('bulk_discount'), total=total('total'), address=address('address'),
                 address2=address('address2'))
    STATE.trades.setdefault(acc['account_id'], []).append(trade)
    for x in products:
        book = STATE.books.get(x['book'])
        if book is None:
            continue
        book.setdefault('ordered', trade['ordered'])
        book['last_ordered'] = book['modified'] = trade['ordered']
        owner = STATE.books.get(book.get('original'), book)['account']
        if x['royalty'] and owner != acc['account_id']:
            STATE.royalty_events.append(dict(owner=owner, amount=x['royalty'] * x['qty'], trade=trade['id']))
    return trade


def order_list(acc, p):
    k = 'api_get_order_list_'
    since = qdate(p.get(m(k + 'modified_date_key')))

    def address(a):
        return {m(k + 'address_name_key'): a['name'], m(k + 'address_kana_key'): '', m(k + 'address_zip_key'): a['zip'],
                m(k + 'address_prefecture_key'): a['prefecture'], m(k + 'address_city_key'): a['city'],
                m(k + 'address_address_key'): a['address'], m(k + 'address_phone_key'): a['phone'],
                m(k + 'address_email_key'): a['email'], m(k + 'address_country_key'): a['country'],
                m(k + 'address_domestic_flag_key'): a['domestic']}
    items = []
    for t in STATE.trades.get(acc['account_id'], []):
        if t['modified'] <= since:
            continue
        node = {
            m(k + 'tradeinfo_node_key'): {
                m(k + 'tradeinfo_trade_id_key'): t['id'], m(k + 'tradeinfo_order_status_key'): t['status'],
                m(k + 'tradeinfo_pay_type_key'): t['pay_type'], m(k + 'tradeinfo_shipping_type_key'): t['shipping_type'],
                m(k + 'tradeinfo_shipping_name_key'): t['shipping_name'], m(k + 'tradeinfo_shipping_company_key'): 1,
                m(k + 'tradeinfo_tracking_number_key'): t.get('tracking', ''),
                m(k + 'tradeinfo_ordered_date_key'): jdate(t['ordered']), m(k + 'tradeinfo_modified_date_key'): jdate(t['modified'])},
            m(k + 'account_node_key'): {
                m(k + 'account_qty_total_key'): t['qty_total'], m(k + 'account_product_total_key'): t['product_total'],
                m(k + 'account_qty_total_op_key'): t['qty_total_op'], m(k + 'account_product_total_op_key'): t['product_total_op'],
                m(k + 'account_postage_key'): t['postage'], m(k + 'account_total_key'): t['total'],
                m(k + 'account_coupon_discount_key'): t['coupon_discount'], m(k + 'account_couponcode_key'): t['coupon'],
                m(k + 'account_bulk_discount_key'): t['bulk_discount']},
            m(k + 'order_list_node_key'): [{m(k + 'order_node_key'): {
                m(k + 'order_order_id_key'): '%s-%d' % (t['id'], i), m(k + 'order_print_product_id_key'): x['product'],
                m(k + 'order_price_key'): x['price'], m(k + 'order_qty_key'): x['qty'], m(k + 'order_id_key'): x['book'],
                m(k + 'order_title_key'): x['title'], m(k + 'order_cover_url_key'): thumbnail_url(x['book'], 0),
                m(k + 'order_royalty_key'): x['royalty']}} for i, x in enumerate(t['products'])],
            m(k + 'address_node_key'): address(t['address'])}
        if t['options']:
            node[m(k + 'option_list_node_key')] = [{m(k + 'option_node_key'): {
                m(k + 'option_order_id_key'): '%s-op%d' % (t['id'], i), m(k + 'option_option_product_id_key'): x['product'],
                m(k + 'option_price_key'): x['price'], m(k + 'option_qty_key'): x['qty']}} for i, x in enumerate(t['options'])]
        if t['address2']:
            node[m(k + 'address2_node_key')] = address(t['address2'])
        items.append(node)
    return result(**{m(k + 'list_node_key'): items})


def thumbnail_url(book, page):
    return root(True) + 'magazine/thumbnails/%s/%d.png' % (book, page)


def thumbnails(p):
    k = 'api_get_thumbnail_url_'
    books = []
    i = 0
    while p.get(fmt(k + 'print_id_key', i)) is not None:
        book_id = p.get(fmt(k + 'print_id_key', i))
        book = STATE.books.get(book_id)
        pages = p.get(fmt(k + 'pages_key', i))
        count = 0 if book is None else (1 if pages == '0' else max(book['pages'], 1))
        books.append({m(k + 'res_print_book_node_key'): {
            m(k + 'res_print_id_key'): book_id,
            m(k + 'thumbnail_list_node_key'): [{m(k + 'thumbnail_node_key'): {m(k + 'page_key'): n, m(k + 'url_key'): thumbnail_url(book_id, n)}}
                                               for n in range(count)]}})
        i += 1
    return result(**{m(k + 'print_book_list_node_key'): books})


def print_page(book, index, upload):
    """A page as the back end prints it from an upload: the photos where the book's meta puts them,
    the template's page image over them, the texts over that."""
    from PIL import Image  # Pillow decodes the photos, whatever their format
    meta = json.loads(book['meta'])['pages'][index]
    page = Image.new('RGBA', (PAGE_W, PAGE_H), meta.get('back_color') or '#ffffff')
    with zipfile.ZipFile(io.BytesIO(upload)) as z:
        def place(name, centre, scale=1.0, degree=0):
            part = Image.open(io.BytesIO(z.read(name))).convert('RGBA').rotate(-degree, expand=True)
            part = part.resize((max(1, round(part.width * scale)), max(1, round(part.height * scale))))
            page.alpha_composite(part, (round(centre[0] - part.width / 2), round(centre[1] - part.height / 2)))
        for picture in meta.get('pictures', []):
            if str(picture.get('recource_id')) in z.namelist():
                place(str(picture['recource_id']), (float(picture['center_x']), float(picture['center_y'])),
                      float(picture.get('scale', 1)), float(picture.get('degree', 0)))
        template = next((x for x in STATE.templates if x['id'] == book['template']), None)
        if template is not None:
            cover = page_image(template_meta(template), int(meta.get('base_img', index)))
            page.alpha_composite(Image.open(io.BytesIO(cover)).convert('RGBA'))
        for text in meta.get('texts', []):
            # A text's content names its image.
            if str(text.get('content')) in z.namelist():
                place(str(text['content']), (float(text['center_x']), float(text['center_y'])))
    out = io.BytesIO()
    page.convert('RGB').save(out, 'PNG')
    return out.getvalue()


def thumbnail(book_id, page):
    """A page of an uploaded book as it is printed, else a plain page."""
    book = STATE.books.get(book_id)
    if book is None:
        return None
    original = STATE.books.get(book.get('original'), book)
    upload = original['uploads'].get(page)
    if upload:
        return print_page(original, page, upload)
    return images.png(120, 170, images.colour(page))


def re_order_info(book, key_prefix):
    k = key_prefix
    info = {m(k + 'print_id_key'): book['id'], m(k + 'template_id_key'): book['template'] or '',
            m(k + 'print_product_id_key'): book.get('product', 'PB-A5-N'), m(k + 'cover_url_key'): thumbnail_url(book['id'], 0)}
    if book.get('royalty'):
        info[m('api_get_re_order_list_royalty_id_key')] = book['royalty']
    return info


def re_order_list(acc, p):
    k = 'api_get_re_order_list_'
    since = qdate(p.get(m(k + 'modified_date_key')))
    items = []
    for book in STATE.books.values():
        if book['account'] != acc['account_id'] or 'ordered' not in book or book['modified'] < since:
            continue
        product = next((x['product'] for t in STATE.trades.get(acc['account_id'], []) for x in t['products'] if x['book'] == book['id']), 'PB-A5-N')
        node = re_order_info(dict(book, product=product), k)
        node.update({m(k + 'title_key'): book['title'] or '', m(k + 'ordered_date_key'): jdate(book['ordered']),
                     m(k + 'last_ordered_date_key'): jdate(book['last_ordered']),
                     m(k + 'expire_date_key'): jdate(book['ordered'] + timedelta(days=365)), m(k + 'payment_status_key'): 8})
        items.append({m(k + 'order_node_key'): node})
    return result(**{m(k + 'order_list_node_key'): items, m(k + 'modified_date_key'): jdate(now())})


def copy_book(acc, original):
    book = new_book_id()
    STATE.books[book] = dict(original, id=book, account=acc['account_id'], original=original.get('original', original['id']),
                             complete=True, expires=now() + timedelta(seconds=STATE.cart_seconds))
    STATE.books[book].pop('ordered', None)
    return book


def request_reorder(acc, p):
    k = 'api_request_reorder_'
    original = STATE.books.get(p.get(m(k + 'original_print_id_key')))
    order_type = p.get(m(k + 'order_type_key'))
    if original is None or (order_type == '1' and original['account'] != acc['account_id']):
        return result('105', 'book not found')
    return result(**{m(k + 'print_id_key'): copy_book(acc, original), m(k + 'expire_cart_key'): STATE.cart_seconds})


def set_royalty(acc, p):
    book = STATE.books.get(p.get(m('api_request_set_royalty_printbook_id_key')))
    if book is None or book['account'] != acc['account_id']:
        return result('105', 'book not found')
    royalty = p.get(m('api_request_set_royalty_royalty_id_key'))
    if royalty and royalty not in [x['id'] for x in STATE.royalties]:
        return result('404', 'unknown royalty')
    book['royalty'] = royalty or None
    book['modified'] = now()
    return result()


def issue_public_key(acc, p):
    k = 'api_get_public_order_key_'
    book = STATE.books.get(p.get(m(k + 'original_print_id_key')))
    if book is None or book['account'] != acc['account_id']:
        return result('105', 'book not found')
    key = token(10, string.ascii_uppercase + string.digits)
    STATE.public_keys[key] = dict(book=book['id'], author=p.get(m(k + 'author_name_key'), ''),
                                  comment=p.get(m(k + 'author_comment_key'), ''), expires=now() + timedelta(days=30), redeemed=False)
    return result(**{m(k + 'public_order_key_key'): key, m(k + 'expire_time_key'): 30 * 24 * 3600})


def redeem_public_key(acc, p):
    k = 'api_get_public_order_info_'
    entry = STATE.public_keys.get(p.get(m(k + 'public_order_key')))
    if entry is None or entry['redeemed'] or entry['expires'] < now():
        return result('404', 'key not found')
    entry['redeemed'] = True
    book = STATE.books[entry['book']]
    info = re_order_info(book, k)
    info.update({m(k + 'author_name_key'): entry['author'], m(k + 'author_comment_key'): entry['comment']})
    return result(**info)


def purchase4(acc, fields):
    k = 'api_purchase4_'
    if fields.get(fmt('api_purchase_productlist_product_id_key', 0)) is None:
        return result('105', 'no products')
    if not STATE.paying:
        # The deferred payment service's refusal (NG), unless a test has set payments to pass.
        return result(**{m(k + 'purchase_info_node_key'): {m(k + 'status_key'): 1, m(k + 'error_code_key'): 'NG01',
                                                            m(k + 'error_message_key'): '後払いのご利用が承認されませんでした。'}})
    trade = record_trade(acc, fields, 'npatobarai')
    return result(**{m(k + 'purchase_info_node_key'): {m(k + 'status_key'): 0, m(k + 'trade_id_key'): trade['id']}})


def magazine(path, p, files, acc):
    """The magazine API under root_uri_key: path -> (status, content type, body)."""
    routes_without_account = {
        R['api_get_client_content']: lambda: client_content(p),
        R['api_get_print_product_data']: lambda: print_products(p),
        R['api_get_template_data']: lambda: templates(p),
        R['api_get_template_data_by_sort_id']: lambda: templates(p, True),
        R['api_get_category_data']: lambda: categories(p),
        R['api_get_font_info']: lambda: fonts(p),
        R['api_get_material_info']: lambda: materials(p),
        R['api_get_bulk_info']: lambda: bulk_info(p),
        R['api_get_coupon_discount']: lambda: coupon_discount(p),
    }
    if path in routes_without_account:
        return 200, 'json', routes_without_account[path]()
    if path == R['json_get_version']:
        return 200, 'json', {'android': dict(STATE.version)}
    if path == R['json_get_license']:
        return 200, 'json', LICENSES
    if path == R['get_template']:
        data = template_zip(p.get('id', ''))
        return (404, 'text', b'') if data is None else (200, 'zip', data)
    if path.startswith(fmt('get_template_page_conf', '')):
        conf = page_conf(path[len(fmt('get_template_page_conf', '')):])
        return (404, 'text', b'') if conf is None else (200, 'json', conf)
    if path.startswith(R['template_cover']):
        name = path[len(R['template_cover']):]
        t = next((x for x in STATE.templates if x['id'] + '.png' == name), None)
        return (404, 'text', b'') if t is None else (200, 'png', images.png(210, 297, images.colour(int(t['id']))))
    if path.startswith(R['template_preview']):
        tid = path[len(R['template_preview']):].strip('/')
        t = next((x for x in STATE.templates if x['id'] == tid), None)
        return (404, 'text', b'') if t is None else (200, 'html', page('テンプレート「%s」' % t['title'], '%dページ、写真%d枚' % (t['pages'], t['pictures'])))
    match = re.match(r'fonts/(thumbnails/(\d+)\.png|([\w-]+\.ttf))$', path)
    if match:
        if match.group(2):
            return 200, 'png', images.png(160, 40, images.colour(int(match.group(2))))
        files_ok = [x for f in STATE.fonts for x in font_files(f)]
        if match.group(3) in files_ok and os.path.exists(os.path.join(FONT_DIR, match.group(3))):
            with open(os.path.join(FONT_DIR, match.group(3)), 'rb') as f:
                return 200, 'font', f.read()
        return 404, 'text', b''
    match = re.match(r'materials/(\d+)(_thumb)?\.png$', path)
    if match:
        size = 96 if match.group(2) else 400
        return 200, 'png', images.png(size, size, images.colour(int(match.group(1)) + 3))
    match = re.match(r'thumbnails/([\w-]+)/(\d+)\.png$', path)
    if match:
        data = thumbnail(match.group(1), int(match.group(2)))
        return (404, 'text', b'') if data is None else (200, 'png', data)
    if acc is None:
        return 200, 'json', result(NO_ACCOUNT, 'アカウントが確認できません')
    if path == R['api_print_request']:
        status, body = print_request(acc, p, files)
        return status, 'json', body if body else {}
    if path == R['api_print_upload']:
        return print_upload(acc, p, files), 'json', result()
    routes = {
        R['api_print_compleate']: lambda: print_complete(acc, p),
        R['api_get_order_list']: lambda: order_list(acc, p),
        R['api_get_thumbnail_url']: lambda: thumbnails(p),
        R['api_get_re_order_list']: lambda: re_order_list(acc, p),
        R['api_request_reorder']: lambda: request_reorder(acc, p),
        R['api_request_set_royalty']: lambda: set_royalty(acc, p),
        R['api_get_public_order_key']: lambda: issue_public_key(acc, p),
        R['api_get_public_order_info']: lambda: redeem_public_key(acc, p),
        R['api_purchase4']: lambda: purchase4(acc, p),
    }
    if path in routes:
        return 200, 'json', routes[path]()
    if path not in (R['api_purchase'], R['api_purchase_paypal']):
        return None
    if p.get('pay') != '1':
        # The payment page: paying sends the order back with pay=1; going back closes it through the bridge.
        return 200, 'html', page('お支払い', '<form method="post">' + hidden_fields(p) +
            '<button name="pay" value="1">支払う</button></form>'
            '<button onclick="Order.close(1)">注文画面に戻る</button><button onclick="Order.close(0)">トップに戻る</button>')
    if not STATE.paying:
        # The card company's refusal, unless a test has set payments to pass.
        return 200, 'html', page('お支払い', 'お支払いが承認されませんでした。', "Order.error('お支払いが承認されませんでした')")
    trade = record_trade(acc, p, 'paypal' if path == R['api_purchase_paypal'] else '02')
    if trade is None:
        return 200, 'html', page('お支払い', 'ご注文の商品がありません。', "Order.error('ご注文の商品がありません')")
    return 200, 'html', page('お支払い', '注文番号 %s のお支払いが完了しました。' % trade['id'], 'Order.complete()')


LICENSES = {'android': [{'name': 'AndroidX', 'license': 'Apache License 2.0'}, {'name': 'Volley', 'license': 'Apache License 2.0'},
                        {'name': 'Guava', 'license': 'Apache License 2.0'}],
            'common': [{'name': 'DejaVu Fonts', 'license': 'Bitstream Vera License'}]}


def hidden_fields(p):
    """What a page's form sends back along with what the user fills in: the request it answers."""
    return ''.join('<input type="hidden" name="%s" value="%s">' % (html.escape(k), html.escape(v)) for k, v in p.items())


def page(title, text, script=''):
    body = ('<!DOCTYPE html><html lang="ja"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
            '<title>%s</title></head><body><h1>%s</h1><p>%s</p>%s</body></html>'
            % (title, title, text, '<script>window.onload=function(){%s};</script>' % script if script else ''))
    return body.encode('utf-8')


def account_page(kind, p):
    """Sign-up and sign-in: the page completes the account it was opened for and hands it to the
    app's Account bridge, as the real pages do."""
    acc = account_of(p)
    if acc is None:
        return page('アカウント', 'アカウントが確認できません。', "Account.error('アカウントが確認できません。')")
    if kind == 'signup':
        acc.setdefault('account_name', 'user' + acc['account_id'][1:])
        acc['email'] = acc.get('email') or acc['account_name'] + '@example.com'
    elif not p.get('email'):
        return page('ログイン', '<form method="get">' + hidden_fields(p) +
                    'メールアドレス <input name="email" type="email"><button>ログイン</button></form>')
    else:
        # Signing in hands the app the registered account of that address, which may be another phone's.
        acc = next((a for a in STATE.accounts.values() if not a['deleted'] and a.get('email') == p['email']), None)
        if acc is None:
            return page('ログイン', 'このメールアドレスの会員は見つかりません。', "Account.error('このメールアドレスの会員は見つかりません。')")
    acc['nickname'] = acc.get('nickname') or acc['account_name']
    acc['modified'] = now()
    payload = json.dumps(user_json(acc), ensure_ascii=False).replace("'", "\\'")
    title = '会員登録' if kind == 'signup' else 'ログイン'
    return page(title, '%sが完了しました。' % title, "Account.complete('%s')" % payload)


# ---------------------------------------------------------------- HTTP

def roots():
    return {R['basis_root_uri_key']: root() + 'basis/', R['root_uri_key']: root(True) + 'magazine/'}


def multipart(body, content_type):
    """Fields and files of a multipart/form-data body: files map a name to (file name, bytes)."""
    boundary = re.search(r'boundary=("?)([^";]+)\1', content_type).group(2).encode()
    fields, files = {}, {}
    for part in body.split(b'--' + boundary):
        part = part.strip(b'\r\n')
        if not part or part == b'--' or b'\r\n\r\n' not in part:
            continue
        head, data = part.split(b'\r\n\r\n', 1)
        head = head.decode('utf-8', 'replace')
        name = re.search(r'name="([^"]*)"', head)
        if not name:
            continue
        filename = re.search(r'filename="([^"]*)"', head)
        if filename:
            files[name.group(1)] = (filename.group(1), data)
        else:
            fields[name.group(1)] = data.decode('utf-8')
    return fields, files


TYPES = {'json': 'application/json; charset=UTF-8', 'html': 'text/html; charset=UTF-8', 'png': 'image/png',
         'zip': 'application/zip', 'font': 'font/ttf', 'text': 'text/plain; charset=UTF-8'}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt_, *args):
        if os.environ.get('STUB_SERVER_LOG'):
            super().log_message(fmt_, *args)

    def do_GET(self):
        self.handle_request(None)

    def do_POST(self):
        length = int(self.headers.get('Content-Length') or 0)
        self.handle_request(self.rfile.read(length))

    def handle_request(self, body):
        url = urllib.parse.urlsplit(self.path)
        params = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        files = {}
        if body is not None:
            content_type = self.headers.get('Content-Type', '')
            if content_type.startswith('multipart/form-data'):
                fields, files = multipart(body, content_type)
                params.update(fields)
            else:
                params.update({k: v[-1] for k, v in urllib.parse.parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True).items()})
        path = urllib.parse.unquote(url.path)
        try:
            with LOCK:
                answer = self.route(path, params, files)
        except Exception as e:  # a fault of the stand-in: say so rather than hang the app
            import traceback
            traceback.print_exc()
            answer = (500, 'text', str(e).encode())
        if answer is None:
            answer = (404, 'text', b'not found')
        status, kind, data = answer
        if not isinstance(data, bytes):
            data = json.dumps(data, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', TYPES[kind])
        self.send_header('Content-Length', str(len(data)))
        self.send_header('Cache-Control', 'no-cache')
        self.end_headers()
        self.wfile.write(data)

    def route(self, path, p, files):
        if path == '/server_root_uri':
            return 200, 'json', roots()
        if path.startswith('/basis/'):
            sub = path[len('/basis/'):]
            if sub in (R['web_account_sign_up'], R['web_account_sign_in']):
                return 200, 'html', account_page('signup' if sub == R['web_account_sign_up'] else 'signin', p)
            answer = basis(sub, p)
            return None if answer is None else (200, 'json', answer)
        if path.startswith('/magazine/'):
            return magazine(path[len('/magazine/'):], p, files, account_of(p))
        if path == urllib.parse.urlsplit(R['magsinc_jp_color_profile_blacklist_url']).path:
            return 200, 'json', {'color_profile_blacklist': ['Display P3 (unsupported)', 'ROMM RGB']}
        match = re.match(r'/pages/(\w+)\.html$', path)
        if match:
            return 200, 'html', page('フォトブック', 'このページ（%s）は準備中です。' % match.group(1))
        match = re.match(r'/images/[\w/]+?(\d*)(_\w+)?\.png$', path)
        if match:
            return 200, 'png', images.png(320, 160, images.colour(int(match.group(1) or 0)))
        if path == '/admin/version':
            for key in ('new_version_code', 'must_update_version_code'):
                if key in p:
                    STATE.version[key] = int(p[key])
            return 200, 'json', STATE.version
        if path == '/admin/information':
            STATE.information.append(dict(id=len(STATE.information) + 1, date=now(), title=p.get('title', ''),
                                          text=p.get('text', ''), important=0, modified=now()))
            return 200, 'json', {'count': len(STATE.information)}
        if path == '/admin/cart':
            STATE.cart_seconds = int(p.get('seconds', STATE.cart_seconds))
            return 200, 'json', {'seconds': STATE.cart_seconds}
        if path == '/admin/payments':
            STATE.paying = p.get('pay') == '1'
            return 200, 'json', {'paying': STATE.paying}
        if path == '/admin/outbox':
            return 200, 'json', STATE.outbox
        return None


class Server:
    port = 18080
    tls_port = 18443


SERVER = Server()


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=18080)
    parser.add_argument('--tls-port', type=int, default=18443)
    parser.add_argument('--cert', default=os.path.join(os.path.dirname(__file__), '..', '..', 'target', 'stub-tls'))
    args = parser.parse_args()
    SERVER.port, SERVER.tls_port = args.port, args.tls_port
    plain = ThreadingHTTPServer((HOST, args.port), Handler)
    secure = ThreadingHTTPServer((HOST, args.tls_port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(args.cert, 'cert.pem'), os.path.join(args.cert, 'key.pem'))
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    print('stand-in server on http://%s:%d and https://%s:%d' % (HOST, args.port, HOST, args.tls_port), flush=True)
    plain.serve_forever()


if __name__ == '__main__':
    main()
